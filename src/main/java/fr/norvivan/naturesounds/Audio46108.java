/*
 * Shows one fixed playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while an AudioCacheService
 * tracks downloads. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Audio46108_PlaylistManager service. That service hands the result over through
 * its static current playlist and announces it with local broadcasts, which
 * PlaylistManagerReceiver picks up. The playlist, audioService and cacheService fields are shared
 * by the receivers, the service connections and a background CacheSyncTask. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so every callback here has to
 * tolerate a service that is not bound yet. A track waiting to auto-play is started by whichever
 * runs second: the playlist being ready in refreshPlaylistAdapter, or the audio service
 * connecting.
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
 * Acts as the click listener for the music controls and as the track list's item-click and
 * context-menu listener. All of those callbacks run on the UI thread and share the fields below.
 */
public class Audio46108 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Listener subclasses
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Called automatically when new intents are available; nothing to do here
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Listener subclasses
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Called automatically when new intents are available
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is dropped unless the service holds this activity's playlist, so
			// playback of a different playlist never moves these controls.
			String action = intent.getAction();

			// If we're not playing this playlist, don't do anything
			if (!isPlayingPlaylist())
				return;

			// Handle the different intents
			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// null or unknown name.
				String stringState = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
				intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

    	        switch(AudioService.PlaybackState.valueOf(stringState))
        	    {
				// Preparing shows the pause button and a zeroed position before any position
				// broadcast arrives, and takes the title from the service when it is bound.
				case Preparing:
					if (audioService != null)
		            	setTrackTitle(audioService.getNowPlayingText());
						
					updatePlayPauseButtons(true);
	            	startBlink();
					
	            	if (seekBar != null)
	            		seekBar.setProgress(0);
					
		            setCurrentTimeText("0:00");
		            break;

				// onStop nulls seekBar, so it is looked up again here before being reset.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					
					if (seekBar != null)
						seekBar.setProgress(0);

		            setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
	            	startBlink();

					// The title is cleared only if it is not already the no-track text. For
					// example, a finished track's title disappears, while no_track stays as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

		            break;
					
				case Playing:
					// updatePlaybackUi also schedules progressRunnable, which then keeps the seek
					// bar moving once per second while the service plays.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
	            	startBlink();
		            break;
					
				case Paused:
					updatePlayPauseButtons(false);
					
					// Stopping the blink on pause leaves the current time showing in whichever
					// visibility the last blink tick gave it.
					if (blinkTimer != null)
						blinkTimer.stop();
		            break;
					
				default:
					break;
				}

		        // Update the adapter (specifically to update the downloading button)
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	
	        	// Every state change redraws all rows, because each row shows its own playing or
	        	// downloading state.
	        	if(adapter != null)
	        		adapter.notifyDataSetChanged();
			}
			else if("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same position, defaulting to 0, sets the seek bar and the formatted
					// elapsed-time text.
					int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingTitle = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");

				// A non-empty title becomes "" if the service has already stopped and the label is
				// not no_track. A null or empty title is shown as no_track instead.
				if (nowPlayingTitle != null && nowPlayingTitle.length() != 0)
				{
					// Clear the title once playback has stopped
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingTitle = "";
				}
				// If the current title is blank, set it to something
				else
					nowPlayingTitle = getString(R.string.no_track);

				setTrackTitle(nowPlayingTitle);
			}
			else if(!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action) && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this branch; TRACK_CHANGED is registered in
				// onStart but falls through with no effect. A null message leaves the current
				// title in place.
				String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");

				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Both ringtone actions are matched and left with empty branches, so receiving them changes
	 * nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// Called automatically when new intents are available
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * Reacts to the playlist manager's results. It adopts a loaded or expanded playlist, falls
	 * back to expanding when nothing could be loaded, and ends the refresh progress after an
	 * expansion or expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// Called automatically when new intents are available
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the playlist was loaded...
			if("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This check runs against the old playlist field, before it is replaced. It stays
				// true only when the service is bound and holds either no playlist or the same
				// playlist. For example, an unbound service or one holding another playlist gives
				// false, and the hand-over below is skipped.
				boolean serviceHasSamePlaylist = true;
				
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					serviceHasSamePlaylist = false;

				// Remember the REPEAT and SHUFFLE mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes come from the saved preferences, not from the incoming playlist, so a
				// reload keeps the user's shuffle and repeat choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through this static slot, so the broadcast
				// itself carries no playlist.
				Playlist newPlaylist = Audio46108_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service copy is brought into line first, so the service keeps its
					// current track before the adapter redraws.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Re-set the shuffle and repeat buttons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is written back right away, so the modes just applied are
					// stored with it.
					savePlaylist();

	        		// Set the playlist and the index
	        		if(serviceHasSamePlaylist)
	        		{
		        		// serviceHasSamePlaylist can only be true with a bound service, so
		        		// audioService is non-null here.
		        		audioService.setPlaylist(playlist);
		        		audioService.startIndex = 0;
	        		}

	        		// Update the UI
	            	updatePlaybackUi();

	            	// Keeps the current time steady while the service is paused on this playlist.
	            	if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	            	{
						if (blinkTimer != null)
							blinkTimer.stop();
	            	}
				}
			}

			// If the playlist was not loaded...
			else if("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand it now
				expandPlaylist();
			}

			// If the playlist was expanded...
			else if("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This branch mirrors the loaded case but does not save: expandPlaylist already
				// asks the manager to save after expanding.
				boolean serviceHasSamePlaylist = true;
				
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					serviceHasSamePlaylist = false;

				// Remember the REPEAT and SHUFFLE mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio46108_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Re-set the shuffle and repeat buttons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

	        		// Set the playlist and the index
	        		if(serviceHasSamePlaylist)
	        		{
		        		audioService.setPlaylist(playlist);
		        		audioService.startIndex = 0;
	        		}
				}
				
				// Progress stops even when the manager published no playlist, so the refresh
				// spinner never stays stuck.
				stopRefreshProgress();

			}

			// Nothing to do once the playlist is saved
			else if("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}

			// This could happen during loading, saving or expanding
			else if("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// If the broadcast intent contains a status string, turn it back into a status
				String stringExtra = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
				
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect: it ends the refresh progress that expandPlaylist started.
				if(stringExtra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);

					switch(status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
						
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache service's per-URL states in line with the playlist and the player on a
	 * background thread. It returns a Boolean that tells onPostExecute whether the rows need
	 * redrawing. The activity field must be set before execute(), as cacheServiceConnection does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio46108 activity = null;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The fields are read once into locals, so the loop works on one playlist and one
			// service even if the activity swaps them meanwhile.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean dirty = false;

			// Sync the cache states with the playlist items
			if (playlist != null && activity.cacheService != null)
			{
				// The cache's storage decides whether a downloaded file may stay marked as kept; a
				// network decides whether queued items are sent to the download queue.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				// Both checks run once per sync. For example, if the storage goes away halfway
				// through, the change is only seen on the next sync.
				boolean networkAvailable = NetworkUtils.isAvailable();
				
				// We know if we are playing something only if we have a service
				if (audioService != null)
				{
					// When the playlists differ, serviceTrack is AudioItem.empty(), so sameUrl
					// compares each row against an empty item rather than the service's track.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// If the playlists are the same, compare with the service's current track
					AudioItem serviceTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					
					// isCancelled() is polled on each pass, so the cancel(true) in onStop ends the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem currentTrack = playlist.getItem(i);
						
						if (currentTrack == null)
							continue;

						String url = currentTrack.uri;
						boolean sameUrl = currentTrack.isSameAs(serviceTrack);

						// If the provider has the current URL...
						if(activity.cacheService.hasItem(url))
						{
							// Get the CacheItem from the provider
							CacheItem item = activity.cacheService.getCacheItem(url);

							// A kept item stays kept only while the storage and its file still
							// exist in the cache; otherwise the flag is cleared.
							if (item.keepInCache)
							{
								if (!(storageAvailable && activity.isCached(item.fileName)))
								{
									activity.cacheService.setKeepInCache(url, false);
									dirty = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is marked as kept with the storage and the
								// file present. Otherwise it drops back to NONE so the row no
								// longer shows it as downloaded.
								if (storageAvailable && activity.isCached(item.fileName))
									activity.cacheService.setKeepInCache(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);

								dirty = true;
							}

							// The branches below use the state field of the item fetched before
							// any setStatus or setKeepInCache call in this pass.
							CacheItem.CacheState state = item.state;

							// A queued item is handed to the download queue only while a network
							// is up, and only if it is downloadable and not a live stream.
							if(networkAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if (currentTrack.isDownloadable() && !currentTrack.type.isLive())
									activity.cacheService.enqueueDownload(currentTrack.uri);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameUrl))
							{
								// A row still marked playing or streaming that is not the
								// service's current track of this playlist is reset to STOPPED.
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}

						// If this item is the current item, correct it too.
						if (samePlaylist && sameUrl)
						{
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// hits continue, which skips setting dirty.
							if(audioService.isPlaying())
								activity.cacheService.setStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else if(audioService.isPaused())
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							else
								continue;
							
							dirty = true;
						}
					}
				}
				else
				{
					// With no audio service bound there is no current track, so only the
					// keep-in-cache pass runs.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem currentTrack = playlist.getItem(i);
						
						if (currentTrack == null)
							continue;

						String url = currentTrack.uri;

						if(activity.cacheService.hasItem(url))
						{
							CacheItem item = activity.cacheService.getCacheItem(url);
							
							if (item.keepInCache)
							{
								// A kept file that still exists needs no change, and continue
								// leaves dirty untouched.
								if (storageAvailable && activity.isCached(item.fileName))
									continue;

								activity.cacheService.setKeepInCache(url, false);
							}
							else
							{
								// Only finished downloads are touched here; every other state is
								// skipped without marking the sync dirty.
								if (item.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (storageAvailable && activity.isCached(item.fileName))
									activity.cacheService.setKeepInCache(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							dirty = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// The result is boxed because this raw AsyncTask passes results as Object.
			return new Boolean(dirty);
		}

		// If we cancelled before the thread could finish, this is called instead of onPostExecute()
		@Override
		protected final void onCancelled()
		{
		}

		// Runs on the UI thread after doInBackground()
		@Override
		protected final void onPostExecute(Object result)
		{
			// The cast depends on doInBackground always returning a Boolean.
			Boolean dirty = (Boolean) result;

			// A cancelled task, a clean sync or a missing list all skip the redraw.
			if(!isCancelled() && dirty && activity.recyclerView != null)
	        {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

	            if (adapter != null)
	            	adapter.notifyDataSetChanged();
	        }
		}
	}
	
	// Reachability
	private static boolean enabled = true;
	/**
	 * Consulted only by isParentReachable.
	 */
	private static AndromoActivity.ThemeChecker reachabilityChecker = new AndromoActivity.ThemeChecker();

	/**
	 * -1 means not looked up yet. onCreate fills it from AppNames.getIndex, and the share actions
	 * use it for the fallback text.
	 */
	int sourceLabel = -1;

	/**
	 * This request code and permissionTrackIndex hold a pending set-as-sound request across the
	 * permission dialogs; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Status and Toast
	private String statusText;
	/**
	 * One Toast is reused by showToast, so quick taps replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	
	// Colors
	private int normalColor = 0xdfffffff;
	/**
	 * applyThemeColors overwrites both colors, and the shuffle and repeat indicators pick between
	 * them.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	
	// Service connection
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop; it stops onStart from binding a
	 * second time before the connection arrives.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Null until audioServiceConnection connects, and again after onDestroy; every use below
	 * checks it first.
	 */
	private AudioService audioService;

	// Cache service connection
	private AudioCacheService cacheService;
	/**
	 * Holds bindService's return value, so it can be true before onServiceConnected has set
	 * cacheService.
	 */
	private boolean cacheServiceBound;
	
	// Allowed sound types
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private Playlist playlist;

	private CacheConnection cacheConnectionTask;
	
	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is being constructed, so it posts to the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	// Intent receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Local Broadcast Manager
	private LocalBroadcastManager localBroadcastManager;

	// Other
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Tasks
	private CacheSyncTask cacheTask;

	/**
	 * A track index taken from the launching intent, or -1 for none. It is used up by whichever of
	 * refreshPlaylistAdapter and the audio service connection finds both the playlist and the
	 * service ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Remembers a refresh progress request made before the options menu existed;
	 * onCreateOptionsMenu starts the progress once the refresh item is there.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;
	private boolean playlistExpandable;

	/**
	 * True on a fresh launch that is not from the notification; it asks for track 0 to be played
	 * once both the playlist and the service are ready.
	 */
	private boolean pendingAutoPlay;

	 // Track info dialog
	private View trackInfoView;
	/**
	 * True while the track info dialog is showing; it is saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The dialog's scroll offset, restored by onPrepareDialog after the description is laid out.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Pending track information request
	AudioItem pendingItem;
	/**
	 * The running metadata task, so a cancel of the progress dialog or onDestroy can stop it.
	 */
	MetadataTask pendingTask;

	// Last stream URL whose status page could not be read
	volatile String lastHtml;


	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Only the codes 1, 2 and 4 are accepted, for ringtone, notification and alarm names; any
	 * other code throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int typeNameId;

		switch (type)
		{
			case 1:
				typeNameId = R.string.ringtone;
				break;
			case 2:
				typeNameId = R.string.notification_sound;
				break;
			case 4:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeNameId);
	}

	/**
	 * The text is forced visible before blinking, so each blink run starts from a shown time.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Settings.System.canWrite exists from API 23 on; older releases grant the write at install,
	 * so they always report true.
	 */
	private boolean canWriteSettings()
	{
        final int version = Build.VERSION.SDK_INT;

        if (version >= 23)
		{
            return Settings.System.canWrite(this);
        }

        return true;
    }

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The negative button reuses the positive listener, whose switch sends every non-positive
	 * button to the branch that clears the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(message)
	        .setPositiveButton(R.string.ok, positiveListener)
	        .setNegativeButton(android.R.string.cancel, positiveListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
    }

	/**
	 * The request is stored before the dialog opens, because the system settings screen returns
	 * only through onActivityResult with request code 50. There saveTrackWithPermission is called
	 * again with these stored values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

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
                            intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
							startActivityForResult(intent, 50);
                            break;
							
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
							break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
			{
                @Override
                public void onCancel(DialogInterface dialog)
				{
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
		);
    }
	
	/**
	 * Sets a track as a sound once external storage may be written. If permission is missing, it
	 * either shows a rationale dialog or asks directly, using requestCode as the permission
	 * request code. onRequestPermissionsResult then finishes the job. When permission is already
	 * granted, it acts at once.
	 */
	private void saveTrackWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
        		showConfirmDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener()
				{
                	@Override
                	public void onClick(DialogInterface dialog, int which)
					{
                        switch (which)
						{
                        	case DialogInterface.BUTTON_POSITIVE:
                            	// permissionRequestCode equals requestCode here, so the result
                            	// returns to the same case in onRequestPermissionsResult.
                            	ActivityCompat.requestPermissions(Audio46108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            	break;
								
                        	default:
                            	permissionRequestCode = -1;
                            	permissionTrackIndex = -1;
								break;
                    	}
                	}
            	},
            	new DialogInterface.OnCancelListener()
				{
                	@Override
                	public void onCancel(DialogInterface dialog)
					{
                    	permissionRequestCode = -1;
                    	permissionTrackIndex = -1;
                	}
            	});
            }
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }


			// The pending fields are left set on this path, so the permission result can still
			// read the track index.
			return;
        }

		// Request codes map to sound types: 1 to 1, 2 to 2, and 3 to 4. For example, requestCode 3
		// sets the track as an alarm sound.
		switch (requestCode)
		{
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	
	/**
	 * Builds a share line such as "Rain (Storms, Field)", from title "Rain", album "Storms" and
	 * artist "Field". A remote item gets " " and its URI appended. Without a title, the URI alone
	 * is used, and the result is then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
			    nowPlayingText = audioItem.title;
				String album = audioItem.album;
		        String artist = audioItem.artist;
		        String year = audioItem.year;
		        
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        
		        if (hasAlbum || hasArtist || hasYear)
		        {
		            nowPlayingText += " (";

		            if(hasAlbum)
		            {
		                nowPlayingText += album;

		                if(hasArtist)
		                	nowPlayingText += ", " + artist;

		                if(hasYear)
		                	nowPlayingText += ", " + year;
		            }
		            else if(hasArtist)
		            {
	                	nowPlayingText += artist;

		                if(hasYear)
		                	nowPlayingText += ", " + year;
		            }
		            else if(hasYear)
		            	nowPlayingText += year;

		            // The parenthesis closes only if it was opened, so a title with no album,
		            // artist or year stays bare.
		            nowPlayingText += ")";
		        }
		        
		        if (audioItem.isRemote() == true)
		        {
				    if (nowPlayingText.length() > 0)
				    	nowPlayingText += " ";
		            
				    nowPlayingText += audioItem.uri;
		        }
		    }
		    // Otherwise, the item does not have a title...
		    else
		    {
				// An untitled item falls back to its URI without the remote check, so an untitled
				// local item with a URI also shows it.
				String url = audioItem.uri;

				if (url != null && url.length() > 0)
					nowPlayingText = audioItem.uri;
		    }
		}
		
		// The result goes through listening_to unless it is empty, so a null item yields an empty
		// text.
		return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Marks the track current in the activity's playlist and then, only with a bound service,
	 * sends a play intent with TRACK_INDEX. The item is looked up through the adapter, so an index
	 * outside the adapter, or an absent adapter, does nothing beyond the setCurrentIndex.
	 */
	private void playTrack(int dialogItem)
	{
		if(playlist != null)
			playlist.setCurrentIndex(dialogItem);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(dialogItem) : null;
		
		if (audioItem != null && audioService != null)
		{
    		// Set the playlist and the index to start playing
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
			// Autoplay is turned off because the TRACK_INDEX in the intent already chooses the
			// track.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

	        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", dialogItem);

			startService(intent);

			// Clearing the cached view makes the next setTrackTitle look the view up again.
			trackTitleView = null;

			// The return skips updatePlaybackUi here, since audioServiceConnection calls it once
			// the bind completes.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * statusText is kept even when the view cannot be found, so the title can still be compared
	 * against it and saved in onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
	
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
	
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
	
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Special sound functions
	private void setAsSound(int dialogItem, int type)
	{
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageAvailable)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(dialogItem) ? playlist.getItem(dialogItem) : null;

				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
			            // If the phone does not have telephony service, then don't let the user set the ringtone
						if (hasTelephony() || type != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
				
							// The service gets the item, the playlist's folder to resolve its
							// file, and the sound type code.
							intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

	// PlaylistManager functions
	private void expandPlaylist()
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46108_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.key = "Audio46108/playlist_384335_266178_46108";
		
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio46108_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46108_track_files);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46108_track_titles);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46108_track_descriptions);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46108_track_types);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46108_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// The progress ends when PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshProgress();
	}
	
	/**
	 * Asks the manager to read the saved JSON file if it is younger than maxAgeMillisecs; the
	 * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A max age of 0 is passed when the track
	 * info dialog must survive recreation.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46108.PlaylistManager.action.LOAD", null, this, Audio46108_PlaylistManager.class);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46108_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * Saves the list position in the activity's own preferences, which refreshPlaylistAdapter
	 * reads back as listIndex. A list with no fully visible row stores 0, and the player state and
	 * current track are written only when a playlist exists.
	 */
	private void savePlaybackState()
	{
		if(layoutManager == null)
			return;

		int listIndex = 0;
		int firstTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (firstTrackIndex == RecyclerView.NO_POSITION)
			firstTrackIndex = 0;

		listIndex = firstTrackIndex;

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

				// commit() writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	// Copies the new playlist into the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Keeps the service's current track when a reloaded copy of its playlist arrives, then
		// hands the new copy over. If the service holds an unrelated playlist, it returns before
		// the hand-over and leaves the service alone.
		if(audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if(servicePlaylist != null)
		{
			Playlist.prepare();

			if(!servicePlaylist.equals((Object) playlist))
			{
				if(!servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				// The service's own index is kept while its item still matches the service's
				// current item. Otherwise the current item is searched in the new playlist, first
				// by item and then by URI. For example, if it moved from index 4 to 6, index
				// becomes 6; if it is absent everywhere, index stays -1 and the new playlist keeps
				// its own index.
				int index = servicePlaylist.getCurrentIndex();
				
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					
					if(currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);

						if(index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}

				if(newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new playlist takes over the service's playback state, so the saved state matches
			// what is playing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}
	
	// Sets the shuffle mode, shows it and remembers it in the preferences
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		Playlist servicePlaylist = null;

		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
		}

        updateShuffleIndicator(shuffleMode);
		
		SharedPreferences preferences = getPrefs();
	
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
	
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist. The choice is stored
	 * under REPEAT_MODE, so later getRepeatMode calls and a later reload see it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getPrefs();
	
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
	
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * The playlist travels through the manager's static slot rather than the intent; the manager
	 * answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46108.PlaylistManager.action.SAVE", null, this, Audio46108_PlaylistManager.class);
		
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46108_playlist.json");
		Audio46108_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	// Playback UI functions
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
	       	if (audioService != null && isPlayingPlaylist())
		    {
            	seekBar.setEnabled(true);
            	
            	// Without a loaded track, the bar stays enabled but at 0, and the times and title
            	// are left as they are.
            	if(audioService.hasTrack())
            	{
	            	seekBar.setMax(audioService.getDuration());
	            	
	            	// The service's title replaces only a missing or no_track label, so an error
	            	// or status text already shown is kept.
	            	if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	            		setTrackTitle(audioService.getNowPlayingText());
	
	            	int position = audioService.getPosition();
	            	
            		if (position != -1)
            		{
		            	seekBar.setProgress(position);
		                setCurrentTimeText(TimeFormatter.format(position));
            		}
            		else
            		{
            			seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
            		}
            		
	            	int duration = audioService.getDuration();

	            	setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
	                
			        // The runnable reschedules itself every 1000 ms while playing, so one post
			        // here keeps the bar moving.
			        if (audioService.isPlaying())
			            seekBar.postDelayed(progressRunnable, 1000);
            	}
            	else
	            	seekBar.setProgress(0);
            	
		        // The listener is set again on each call. Only touches seek, and only while the
		        // service still holds this playlist at the time of the touch.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
				        if (fromTouch == true && audioService != null)
						{
				        	if(isPlayingPlaylist())
				        		audioService.seekTo(progress);
				        	setCurrentTimeText(TimeFormatter.format(progress));
				        }
				    }
		
				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {}

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {}
				});
		        
		        // audioService is non-null here, since this branch needs isPlayingPlaylist().
		        updatePlayPauseButtons(audioService.isPlaying());
		    }
		    else
		    {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		
		        updatePlayPauseButtons(false);
		
		        setCurrentTimeText("0:00");
		        setTotalTimeText("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        startBlink();
		
		        // The rows are redrawn, since no row may keep showing a playing state once the
		        // service is not on this playlist.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        
			    if (adapter != null)
			        adapter.notifyDataSetChanged();
		    }
		}
	}

    /**
     * Exactly one of play and pause is shown; pause appears only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
	{
    	playing = (playing && isPlayingPlaylist()) ? true : false;
    	
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);

    	if (playButton != null)
    	{
        	if (playing)
        		playButton.setVisibility(View.GONE);
        	else
                playButton.setVisibility(View.VISIBLE);
    	}

    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	
    	if (pauseButton != null)
    	{
	    	if (playing)
	            pauseButton.setVisibility(View.VISIBLE);
	    	else
	        	pauseButton.setVisibility(View.GONE);
    	}
    }

	/**
	 * SHUFFLE tints the icon in normalColor; every other mode restores the shuffle drawable in
	 * accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		
        if (image != null)
        {
		    switch(shuffleMode)
		    {
		    case SHUFFLE:
		    	image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		    	break;
		
			case SEQUENTIAL:
		    default:
	            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		    	break;
			}
        }
	}

	/**
	 * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in normalColor, and
	 * ALL_TRACKS the repeat icon in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
	
        if (image != null)
        {
			int colorId;
			
		    switch(repeatMode)
		    {
		    default:
		    case OFF:
		        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	colorId = accentColor;
		    	break;
		
		    case ONE_TRACK:
		        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    	colorId = normalColor;
		    	break;

		    case ALL_TRACKS:
		        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    	colorId = normalColor;
		    	break;
			}
			
			// This last filter, with colorId, is the one left on the icon.
			image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * Creates the adapter once, with this activity as its item-click and context-menu listener,
	 * and later only swaps its playlist. It then scrolls to the saved list position. Once both the
	 * playlist and the service are ready, it plays a waiting auto-play track.
	 */
	private void refreshPlaylistAdapter()
	{
		// If we have no list view yet, then we're not ready
		if(recyclerView == null)
			return;

		// Check to see if we have a list view adapter
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46108));
		// Otherwise, get the adapter and update it
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Move the list selection to the last known list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

	    	if(layoutManager != null)
	    		layoutManager.scrollToPosition(listIndex);
		}
		
		// Without a playlist or a bound service, any waiting auto-play is left for
		// audioServiceConnection to handle.
		if (playlist == null || audioService == null)
			return;

		// If a track is waiting to be auto played, it's time to play it
		if(autoPlayTrack >= 0)
		{
	        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// Reads as isStopped() || (isPaused() && !samePlaylist): a paused service that already
			// holds this playlist is not restarted.
			if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				playTrack(autoPlayTrack);

			// The waiting track is used up whether or not it was played, so it never fires twice.
			autoPlayTrack = -1;
		}
		else if(pendingAutoPlay == false)
			return;
		else
		{
	        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				playTrack(0);
		}

		pendingAutoPlay = false;
	}
	
	/**
	 * Null or empty messages are ignored, so callers may pass null to mean no toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
		    if (toast == null)
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    
		    if (toast != null)
		    {
			    toast.setText(message);
	        	toast.show();
		    }
        }
	}

	/**
	 * The named preferences hold the shuffle and repeat modes. The list position lives in
	 * getPreferences, a different store.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode, SEQUENTIAL if none is stored; Enum.valueOf throws on a stored name
	 * that is not a constant. Falls back to the playlist's and then the service's mode only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			else if(audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Works like getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if(playlist != null)
				return playlist.repeatMode;
			else if(audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * True only when the service is bound and holds the same playlist as the activity; most
	 * controls check this before acting on the service.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A cache entry counts as present only if the cache service is bound, the name is non-empty
	 * and the file exists at the service's cache path.
	 */
	private boolean isCached(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * Moves the seek bar to the service's position, and reposts itself after 1000 ms while the
	 * service keeps playing. It stops for good once the service is gone or not playing. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	if (audioService == null)
	    		return;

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
	                seekBar.postDelayed(this, 1000);
	    	}
	    }
	};

	/**
	 * Each tick flips the elapsed-time text between visible and invisible, using the flag before
	 * toggling it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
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
	});

	/**
	 * On connect, loads the cache index and starts a CacheSyncTask with this activity, so the rows
	 * reflect the files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
		{
        	ServiceBinder binder = (ServiceBinder) service;
        	cacheService = (AudioCacheService) binder.serviceRef.get();
        	cacheServiceBound = true;

            // The current file must be set before loadIfNotMissing, which reads this screen's
            // cache file into it.
            cacheService.setCurrentFile("audio_cache.dat");
	    	cacheService.loadIfNotMissing("Audio46108_cache.dat");

	    	// Brings the cache states in line with the playlist and the player.
	    	cacheTask = new CacheSyncTask();
	    	// The task reads this activity's fields, so the reference must be set before
	    	// execute().
	    	cacheTask.activity = Audio46108.this;
	    	cacheTask.execute();
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0)
		{
        	cacheServiceBound = false;
        	cacheConnectionTask = null;
		}
    };

	/**
	 * On connect, redraws the controls and reconciles playlists. An empty service receives the
	 * activity's playlist. A service holding the same playlist has its instance adopted by the
	 * activity and the adapter. Finally, any waiting auto-play is run.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
		{
        	ServiceBinder binder = (ServiceBinder) service;
        	audioService = (AudioService) binder.serviceRef.get();
        	serviceBound = true;
        	
        	updatePlaybackUi();

            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                	blinkTimer.stop();
            }

            if (playlist != null && audioService != null)
            {
            	// As in refreshPlaylistAdapter, auto play only when the service is stopped, or paused
            	// on another playlist.
            	boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

            	// If the service has no tracks, give it the activity's playlist;
            	// if it has the same playlist, use the service's copy
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	// canAutoPlay was worked out before this hand-over, so it reflects the playlist
            	// the service held when it connected.
            	if (servicePlaylist == null || servicePlaylist.size() == 0)
            	{
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
	            	audioService.setAutoPlay(false);
            	}
            	else if(playlist.isSamePlaylist(servicePlaylist))
            	{
                    // Sharing the service's instance lets the activity see the service's current
                    // index and order directly.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
	            	audioService.setAutoPlay(false);

	            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

	            	if(adapter != null)
	            		adapter.setPlaylist(servicePlaylist);
            	}

            	// Play a track that is waiting to be auto played
                if (autoPlayTrack >= 0)
                {
            		// A service already playing is not restarted; the waiting track is used up either
            		// way.
            		if (canAutoPlay)
            			playTrack(autoPlayTrack);
            		// Both auto-play markers are cleared here as well, so refreshPlaylistAdapter
            		// cannot start the track a second time.
            		autoPlayTrack = -1;
            		pendingAutoPlay = false;
                }
                else if (pendingAutoPlay == true)
                {
            		if (canAutoPlay)
            			playTrack(0);
            		pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0)
		{
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
		}
    };

	// Lifecycle methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and track list, restores the saved dialog and status fields, and
		// reads the auto-play request. It then gets a playlist: it asks the manager to load it,
		// builds it from resources, or waits while the manager is already busy.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Audio46108_activity_title);

		// Stub the music controls and inflate them
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);

			// Must set the ID to something else
			viewStub.setInflatedId(-1);

			// A stub that produced no view is hidden.
			View holdThisView = viewStub.inflate();

			if (holdThisView == null)
				viewStub.setVisibility(View.GONE);
		}

        // Find the play button, capture it and set the listener
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        	playButton.setOnClickListener(this);

        // Find the pause button, capture it and set the listener
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		  
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
	
        // Handle shuffle and repeat
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
			
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
			
		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; the calls below use it without a null check.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(sourceLabel == -1)
			sourceLabel = AppNames.getIndex(this);

		boolean trackInfoPending;

		// Restores what onSaveInstanceState wrote. A pending metadata request also counts as
		// pending track info, which changes the load age below.
		if (savedInstanceState != null)
		{    
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			
			// Paired with the same key in onSaveInstanceState, so a live URL whose info came back
			// empty is still remembered after recreation.
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
				trackInfoPending = true;
	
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
		else
			trackInfoPending = false;

		// See if we were given a track to auto play
		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	
			// Launch from the notification bar; don't auto play
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a fresh launch from the launcher auto-plays, while a launch from the
		// notification or a recreation after rotation does not.
		pendingAutoPlay = savedInstanceState == null && !fromNotification;

		// If the playlist manager is not loading, load or build the playlist
		if (Audio46108_PlaylistManager.isLoading(this) == false)
		{
			// When the manager is idle, an expandable playlist is loaded from its saved file; any
			// other playlist is built synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio46108_track_types, R.array.Audio46108_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 86,400,000 ms, which is 24 hours. It drops to 0 when a track info
				// dialog is showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			// Otherwise build the playlist from the resources and use it as is
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        
		        expander.key = "Audio46108/playlist_384335_266178_46108";
	
				expander = expander.withResources(this,
		        	R.array.Audio46108_track_files,
		        	R.array.Audio46108_track_titles,
		        	R.array.Audio46108_track_descriptions,
		        	R.array.Audio46108_track_types
		        );
				
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = getRepeatMode();
		        expander.playlistId = getClass().getName();
		        playlist = expander.build();
		        
				// The built playlist is usable at once, so the adapter and any waiting auto-play
				// are handled without waiting for a broadcast.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// With the manager busy, the flags are worked out only on a fresh launch; after
			// recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio46108_track_types, R.array.Audio46108_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Wait until the playlist manager broadcasts an intent before we refresh the list
			if(Audio46108_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
		if (display != null)
	        rotation = display.getRotation();
        
		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Sends play, pause and stop to the service, steps through tracks, and cycles the shuffle and
	 * repeat modes. Play, pause and stop do nothing while no service is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int viewId = view.getId();

		if(viewId == R.id.play)
		{
			// Play hands over the activity's playlist and asks for its current index, or 0 without
			// a playlist.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
	    		audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(viewId == R.id.pause)
		{
			if(audioService != null)
			{
				// Send the pause request to the audio service
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(viewId == R.id.stop)
		{
			if(audioService != null)
			{
				// Send the stop request to the audio service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(viewId == R.id.prev)
		{
			// While the service plays this playlist, it handles the step itself. Otherwise only
			// the activity's index moves, and the rows are redrawn to show it.
			if(isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);

				return;
			}
			
			if(playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.next)
		{
			if(isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

				return;
			}
			
			if(playlist != null)
			{
				// Advance the next index
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(viewId == R.id.indicator_repeat)
		{
			// Each tap moves to the next repeat mode: OFF, ONE_TRACK, ALL_TRACKS, then back to
			// OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
		
			switch(repeatMode)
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

			default:
				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here match those read in onCreate. The dialog's scroll offset is read only
	 * while the dialog is showing; otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded so that
	 * running again before onStop does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Bind service if not bound, recall that this code can run twice
        if(serviceBound == false && serviceBinding == false)
        {
			serviceBinding = true;
			// The START action only identifies the intent; binding does not deliver it to the
			// service's onStartCommand.
			Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);

			intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

	    	// Bind to the service
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Register the Broadcast receiver if not registered, recall that this code can run twice
        if(audioServiceReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
	
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			
			if(audioServiceReceiver != null)
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register the ringtone receiver if not registered, recall that this code can run twice
        if(ringtoneReceiver == null)
        {
	        IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
	
			if(ringtoneReceiver != null)
	        	localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

		// Register the playlist manager receiver if not registered, recall that this code can run twice
        if(playlistManagerReceiver == null)
        {
		    IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if(playlistManagerReceiver != null)
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // On a first start the service has usually not connected yet, so this shows the idle state
        // until audioServiceConnection redraws.
        updatePlaybackUi();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are saved on every pause, so onStop and process
		// death both find them stored.
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * On return to an expandable playlist, a status of EXPANDED expands it again and SAVED reloads
	 * it with the 24-hour max age. Any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// If the playlist is expandable then refresh it
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio46108_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Saves the playlist, then cancels the cache sync, unbinds both services and unregisters the
	 * receivers. The cached views are cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is already busy with it
		if(playlistExpandable && !Audio46108_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the task's thread, and its loop also stops at the next
            // isCancelled() check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unbind from the service
		if(serviceBound || serviceBinding)
		{
			// Unbinding also covers a bind still in progress, so a late connection does not reach
			// a stopped activity.
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the broadcast receiver
		if(audioServiceReceiver != null)
		{
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone receiver
    	if(ringtoneReceiver != null)
		{
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
    	if(playlistManagerReceiver != null)
		{
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
		}

		// Zero out the now playing view so it is properly restored
		trackTitleView = null;
        seekBar = null;
        
        stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stops any metadata fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{        
		if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkTimer.stop();
        
	    super.onDestroy();
	}
	
	/**
	 * Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll. Dialog 3 is an indeterminate progress
	 * dialog shown while metadata loads. Any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch(id)
		{
		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			result = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog either way clears the flag, so a recreation does not
						// reopen it.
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
					// Cancelling the progress stops the fetch and removes the dialog, so the next
					// request builds a fresh one.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						
						removeDialog(3);
					}
				}
			});
			

			result = progressDialog;
			break;

		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// For dialog 2, fills each section from the trackInfo fields. A section whose text is null
		// or empty has its heading, divider and text hidden.
		if(id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
    		{
    			TextView textView = null;

	        	/*
	        	 * Set the title
	        	 */
        		textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        		
        		if (textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
        		
	        	/*
	        	 * Set the artist
	        	 */
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
        			if (artistHeading != null)
        				artistHeading.setVisibility(View.VISIBLE);
        			if (artistLine != null)
        				artistLine.setVisibility(View.VISIBLE);
        			if (textView != null)
        			{
        				textView.setText(trackInfoArtist);
        				textView.setVisibility(View.VISIBLE);
        			}
				}
				else
				{
        			if (artistHeading != null)
        				artistHeading.setVisibility(View.GONE);
        			if (artistLine != null)
        				artistLine.setVisibility(View.GONE);
        			if (textView != null)
        				textView.setVisibility(View.GONE);
				}

	        	/*
	        	 * Set the album
	        	 */
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);

        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
        			if (albumHeading != null)
        				albumHeading.setVisibility(View.VISIBLE);
        			if (albumLine != null)
        				albumLine.setVisibility(View.VISIBLE);
        			if (textView != null)
        			{
        				textView.setText(trackInfoAlbum);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (albumHeading != null)
        				albumHeading.setVisibility(View.GONE);
        			if (albumLine != null)
        				albumLine.setVisibility(View.GONE);
        			if (textView != null)
        				textView.setVisibility(View.GONE);
        		}

	        	/*
	        	 * Set the year
	        	 */
        		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
		
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
		
	        	/*
	        	 * Set the Shoutcast Metadata
	        	 */
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
		
	        	/*
	        	 * Set the description
	        	 */
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier could be clamped to a shorter view.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
    	 }
		 else if(id == 3)
		 {
			// For dialog 3, starts the fetch that suits the item. A live URL not seen before gets
			// a Downloader. A live URL whose info last came back empty shows empty info at once.
			// An asset is read from its file, and anything else goes to a RemoteInfoTask.
			final AudioItem audioItem = pendingItem;
	
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					// lastHtml holds the last live URL whose info came back empty, as recorded by
					// showTrackInfo; a repeat request for it skips the download.
					if (isNewHtml(audioItem.uri) == true)
					{
						pendingItem = audioItem;
						MetadataTask.Listener metadataListener = new MetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata trackMetadata)
							{
								showTrackInfo(audioItem, trackMetadata);
							}
						};
						Downloader downloader = new Downloader(metadataListener);
						pendingTask = downloader;
						downloader.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}

				pendingItem = audioItem;
				MetadataTask.Listener metadataListener = new MetadataTask.Listener()
				{
					@Override
					public void onMetadataLoaded(TrackMetadata trackMetadata)
					{
						showTrackInfo(audioItem, trackMetadata);
					}
				};

                if (audioItem.isAsset())
				{
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
					pendingTask = assetMetadataTask;
					
                	try
                	{
	                	String url = audioItem.uri;
		    			// For example, folder "sounds" and URI "rain.mp3" open "sounds/rain.mp3";
		    			// an empty or null folder opens the URI as it is.
		    			String folder = playlist != null ? playlist.folder : null;
		    			String full = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
		        		assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(full)});
		        	} catch (IOException e)
                	{
                		// If the asset cannot be opened, the request is cleared and the dialog
                		// still opens, with empty metadata.
                		e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
		
						if(handler != null)
		                	handler.post(new Runnable()
							{
	                        	@Override public void run()
								{
	                        		showTrackInfo(audioItem, TrackMetadata.empty());
	                        	}
		                	});
                	}
                	return;
                }

                RemoteInfoTask metadataTask = new RemoteInfoTask(metadataListener);
            	pendingTask = metadataTask;
            	metadataTask.execute(new String[]{audioItem.uri});
            	return;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// again. The removal is posted so it does not run while the dialog is still being
			// prepared.
			if(handler != null)
				handler.post(new Runnable()
				{
					@Override public void run()
					{
	                	removeDialog(3);
					}
				});
    	}
	}

	/**
	 * True for any non-null URL other than the one remembered in lastHtml.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastHtml);
	}

	// Fills the track info fields from the item and the stream metadata
	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
	{
		// The empty metadata is recognised by reference, by comparing with TrackMetadata.empty().
		if (audioItem.type.isLive() && trackMetadata != null && trackMetadata != TrackMetadata.empty())
		{
        	String lineSeparator = System.getProperty("line.separator");

        	// With a song title, the title is the item title, a blank line, then the stream's
        	// song title.
        	trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : audioItem.title;

		    trackInfoShoutcast = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								  getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
						  		  getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
						  		  getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
						  		  getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		}
		// If there was a problem getting the metadata...
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year come from a file's tags; without them those sections stay hidden.
		trackInfoArtist = trackMetadata != null ? trackMetadata.artist : "";
		trackInfoAlbum = trackMetadata != null ? trackMetadata.album : "";
		trackInfoYear = trackMetadata != null ? trackMetadata.year : "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from the metadata callbacks. The work is posted to the handler, so dialog changes
	 * happen on its thread. The steps run in order: remove the progress, fill the fields, reset
	 * the scroll, show dialog 2, then remember a live URL that gave no metadata.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		// The pending fields are cleared at once, so the progress dialog's cancel listener finds
		// no task to cancel.
		pendingTask = null;
	    pendingItem = null;
	
		if(handler != null)
        	handler.post(new Runnable()
			{
            	@Override public void run()
				{
            		removeDialog(3);

            		setTrackInfo(audioItem, trackMetadata);

            		trackInfoScrollY = 0;
            		showingTrackInfo = true;
            		
            		showDialog(2);

            		if (audioItem.type.isLive() && (trackMetadata == null || trackMetadata == TrackMetadata.empty()) && isNewHtml(audioItem.uri))
            		{
            			lastHtml = audioItem.uri;
            		}
            	}
        	});
	}
    
	/**
	 * A value of -1 takes the normal color from the toolbar theme's text color, keeping the
	 * current color when no toolbar theme is set. Any other value is used as the normal color. The
	 * accent color is the theme's inactive variant of the normal color, or the normal color itself
	 * without a theme.
	 */
	void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			// Take the normal color from the toolbar theme, if there is one
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
				this.normalColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, theme));
		}
		else
			this.normalColor = accentColor;

		this.accentColor = normalColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (theme != 0)
		{
			this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, theme), normalColor);
		}
		
		// Buttons and times get the normal color; the shuffle and repeat indicators get the accent
		// color until their own update methods re-tint them.
		ImageView gray = (ImageView) findViewById(R.id.play);
		if (gray != null)
			gray.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		
		gray = (ImageView) findViewById(R.id.pause);
		if (gray != null)
			gray.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(normalColor);	
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(normalColor);	

        // Prev button
        gray = (ImageView) findViewById(R.id.prev);
		if (gray != null)
			gray.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        
        // Next button
        gray = (ImageView) findViewById(R.id.next);
		if (gray != null)
			gray.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    
		// Shuffle
		gray = (ImageView) findViewById(R.id.indicator_shuffle);
		if (gray != null)
			gray.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			
		// Repeat
		gray = (ImageView) findViewById(R.id.indicator_repeat);
		if (gray != null)
			gray.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(normalColor);	
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the accent color passes through
	 * applyThemeColors either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchId, int accentColor)
	{
		// If there is a swatch color, use it as the background of the music controls
		if(swatchId != -1)
		{
			toolbarColor = swatchId;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	  
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
        applyThemeColors(accentColor);
	}
	
	// Menu functions
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Only shown if the shareMenuEnabled
		if(shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);

			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Only shows if the playlist can be refreshed
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
		
			if(startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The call goes to the base class's overload that takes the inflater, the menu and a flag,
		// rather than the plain onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		SubMenu submode = mode != null ? mode.getSubMenu() : null;
		MenuItem option = null;
		
		if(submode != null)
		{
			int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			option = submode.findItem(id);

			if(option != null)
				option.setChecked(true);
		}

		mode = menu.findItem(R.id.repeat_mode);
		submode = mode != null ? mode.getSubMenu() : null;

		if(submode != null)
		{
			int id = R.id.repeat_mode_off;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			switch(repeatMode)
			{
			case ONE_TRACK:
				id = R.id.repeat_mode_single;
				break;
			
			case ALL_TRACKS:
				id = R.id.repeat_mode_all;
				break;

			default:
				break;
			}

			option = submode.findItem(id);

			if(option != null)
				option.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu items that return consumed as false still run their action but then also go to the base
	 * class. The repeat items are consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch (item.getItemId())
		{
		case R.id.refresh:
			savePlaybackState();
			// The list position is saved before the playlist is rebuilt, so the refreshed list can
			// scroll back to it.
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_off:
			consumed = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			consumed = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			consumed = playlist != null;

			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			break;
	
		case R.id.repeat_mode_single:
			consumed = playlist != null;

			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			break;
			
		case R.id.repeat_mode_all:
			consumed = playlist != null;

			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			break;
			
		case R.id.share:
			{
			String nowPlayingText = "";

			// Share text comes from the service's title plus a remote URI when a track is loaded,
			// and otherwise from the playlist's current item. If both are empty, it falls back to
			// the app name looked up with sourceLabel.
			if (audioService != null && audioService.hasTrack())
			{
				String currentTitle = audioService.getNowPlayingText();

				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, currentTitle);

				AudioItem audioItem = audioService.getCurrentItem();
				
				if (audioItem != null && audioItem.isRemote() == true)
				{
				    if (nowPlayingText.length() > 0)
				    	nowPlayingText += " ";
				            
				    nowPlayingText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
	
			// If the user is not listening to anything...
			if(nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, sourceLabel));

			// Create an Intent to use the ACTION_SEND action
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
			// Start a new Activity
			startActivity(intent);
			
			consumed = true;
			break;
			}

		case R.id.stop:
			consumed = true;

			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			break;

		default:
			consumed = false;
			break;
		}

		return consumed ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady
	 * for onCreateOptionsMenu to start later.
	 */
	private void startRefreshProgress()
	{
		boolean startProgress;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else
			startProgress = true;
		
		startProgressWhenReady = startProgress;
	}
	
	/**
	 * Also drops any remembered request, so a later menu creation does not start a stale progress.
	 */
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio46108_activity_title);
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
		// The parent counts as reachable only when the checker finds the "material" theme.
		return reachabilityChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	// Permissions callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
				{
			       saveTrackWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
				}
			}
			else
			{
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm sound when the
	 * first result is granted. The pending fields are cleared after any code, including those
	 * passed to the base class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch (requestCode)
		{
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                 	setAsSound(permissionTrackIndex, 1);
                }

                break;
			
            case 2:
              	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAsSound(permissionTrackIndex, 2);
                }

                break;
			
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setAsSound(permissionTrackIndex, 4);
                }

                break;
			
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
	}

	// Track list listeners
	@Override
	public void onItemClick(int dialogItem)
	{
		// Negative positions are ignored, so a row without a valid index plays nothing.
		if(dialogItem < 0)
			return;

		playTrack(dialogItem);
		
        getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the action in its group id and the track index in its item id, and
	 * onContextItemSelected decodes both. This method adds groups 1 to 4 and 6.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int contextIndex)
	{
		// Validate the playlist and the context menu index
		if(playlist == null || playlist.isValidIndex(contextIndex) == false)
			return;

		// Get the item and add a title if we have one
		AudioItem currentItem = playlist.getItem(contextIndex);

		if(currentItem != null)
		{
			contextMenu.setHeaderTitle(currentItem.title);

			// Track info is offered only for an item that exists, while the sound and share
			// entries below depend only on the flags.
			contextMenu.add(6, contextIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // If we are allowed to set a ringtone and the device has telephony
        if(ringtoneEnabled && hasTelephony())
        	contextMenu.add(1, contextIndex, 0, R.string.audio_context_menu_ringtone);

        // If we are allowed to set a notification sound
		if(notificationEnabled)
        	contextMenu.add(2, contextIndex, 0, R.string.audio_context_menu_notification_sound);

        // If we are allowed to set an alarm sound
		if(alarmEnabled)
        	contextMenu.add(3, contextIndex, 0, R.string.audio_context_menu_alarm_sound);

        // If we are allowed to share
		if(shareEnabled)
        	contextMenu.add(4, contextIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Decodes the group id as the action and the item id as the track index. An id of -1 goes
	 * straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track index
		int trackIndex = item.getItemId();

		if(trackIndex == -1)
			return super.onContextItemSelected(item);

		// The group id holds the action
		int id = item.getGroupId();

		switch (id)
		{
        // Group 6 stores the item and opens the progress dialog; onPrepareDialog then starts the
        // metadata fetch.
        case 6:
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null)
				{
                	currentItem.type.isLive();

                    pendingItem = currentItem;
                    showDialog(3);
                }
            }

            break;

		case 1:
			if(ringtoneEnabled)
			{
                // Settings writes are checked first; if they are refused, the request waits for
                // the system settings screen before storage permission is checked.
                if (canWriteSettings())
               		saveTrackWithPermission(1, trackIndex);
				else
                    requestWriteSettingsPermission(1, trackIndex);
			}

			break;
			
		case 2:
			if(notificationEnabled)
			{
                if (canWriteSettings())
               		saveTrackWithPermission(2, trackIndex);
				else
                    requestWriteSettingsPermission(2, trackIndex);
			}
			
			break;

		case 3:
			if(alarmEnabled)
			{
                if (canWriteSettings())
               		saveTrackWithPermission(3, trackIndex);
				else
                    requestWriteSettingsPermission(3, trackIndex);
			}

			break;
			
		// Builds the share line for the chosen track, falling back to the app name when it is
		// empty. A missing playlist or item shows an error toast and shares nothing.
		case 4:
			{
			Intent intent = null;

			if(shareEnabled)
	        {
	    		if (playlist != null)
	    		{
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			
	    			if (audioItem != null)
	    			{
	    				String nowPlayingText = buildNowPlayingText(audioItem);
	
		    			// If the user is not listening to anything...
		    			if(nowPlayingText.length() == 0)
		    				nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, sourceLabel));

		    			// Create an Intent to use the ACTION_SEND action
		    			intent = new Intent(Intent.ACTION_SEND);
		    			intent.setType("text/plain");
		    			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	    			}
	    			else
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	            else
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				// Make sure we have something to do
				if (intent != null)
					startActivity(intent);
    		}

			break;
			}

    	// Group 11 downloads the track and then plays it. The play intent carries the index,
    	// playlist id, manager prefix, title and a nested pending intent that reloads the
    	// playlist. Only downloadable, non-live items qualify.
    	case 11:
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLive())
				{
                	// Fresh ids from IdGenerator give each PendingIntent its own request code, so
                	// an existing one with an equal intent is not reused.
                	int itemId = IdGenerator.next();
         	        Playlist currentPlaylist = playlist;
         	        String title = currentItem.title;

         	        // Create an Intent that starts the audio service and plays the selected track once downloaded
         	        Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);

         	        playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
 		 			playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

        	        if (currentPlaylist != null)
        	        	playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);

        	        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46108_PlaylistManager.getActionPrefix());
 					 
         	        if (title != null && !title.isEmpty())
         	        	playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);

         	        Intent loadIntent = Audio46108_PlaylistManager.createLoadIntent(this, "Audio46108_playlist.json");
            	    playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

         	        PendingIntent pendingIntent = PendingIntent.getService(this, itemId, playIntent, 0);
         	        
         	        if (pendingIntent != null)
         	        {
         		    	// A bound cache service downloads directly; otherwise a DOWNLOAD intent
         		    	// carrying the pending play intent starts the cache service.
         		    	if (cacheService != null)
         		    	{
         		    		// Start the download immediately
         		    		cacheService.download(currentItem.uri, false, true, pendingIntent);
         		    	}
         		    	else
         		    	{
         		    		// Ask the cache service to download and then play the track
         		    		Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

     	        	        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", currentItem.uri);
     					 	downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
     					 	downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pendingIntent);

     	        	        startService(downloadIntent);
         		    	}

         		    	getEventName();
         		    	getActivityTitleForAnalytics();
         	        }
         	        else
         	        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }

            break;
             
    	// Group 12 queues a download without playing, through the bound service or a DOWNLOAD
    	// intent with AUTOPLAY false.
    	case 12:
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLive())
				{
					String url = currentItem.uri;
					 
         		    if (cacheService != null)
         		    {
            			cacheService.enqueueDownload(url);
         		    }
					else
					{
						// Ask the cache service to download the track
	         		    Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            	        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", url);
        			 	downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);

                	    startService(downloadIntent);
					}
             	}
            }

            break;
             
        // Group 13 cancels a download only while the cache service is bound; otherwise nothing
        // happens.
        case 13:
            if (playlist != null && cacheService != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null)
					cacheService.cancelDownload(currentItem.uri);
            }
             
            break;
             
        // Groups 14 and 15 both play the chosen track.
        case 14:
        case 15:
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Group 16 pauses only when the chosen row is the current track of the playlist the
        // service holds.
        case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
	    		audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
            }

            break;
            
        // Group 17 stops playback under the same current-track rule as pause.
        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
	    		audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
            }

            break;
            
        // Group 18 rewinds a track. The current track of the playing playlist is also sought to 0
        // on the service, while any other track only has its cached progress reset, and only while
        // the cache service is bound.
        case 18:
            if (audioService != null && playlist != null)
            {
	        	boolean refreshNeeded = false;

    	        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
    	        {
    	    		 audioService.startIndex = 0;
					 audioService.setAutoPlay(false);
			
    	    		 // Reset the seek position for the current item
    	    		 audioService.seekTo(0);
		        		
				     if (cacheService != null)
			    		cacheService.setProgress(playlist.getUri(trackIndex), 0);

    	    		 refreshNeeded = true;
    	        }
        		else if (cacheService != null)
        		{
			    	cacheService.setProgress(playlist.getUri(trackIndex), 0);
		    		refreshNeeded = true;
        		}

        		if (refreshNeeded)
        		{
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			 
        			if (adapter != null)
        				adapter.notifyDataSetChanged();
        		}
            }

            break;

        // Group 19 deletes the cached file, through the bound service or a DELETE intent to the
        // cache service.
        case 19:
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null)
                {
        			String url = currentItem.uri;
        			 
        			// Use the cache service if bound
           		 	if (cacheService != null)
    					cacheService.deleteCached(url);
                 	// Or ask the cache service to delete it
           		 	else
                 	{
     		    		Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
 	        	        deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", url);

 	        	        startService(deleteIntent);
                 	}
                }
            }

            break;
             
        default:
            return super.onContextItemSelected(item);
		}

		// Every group handled above counts as consumed, even when its checks led to no action.
		return true;
	}
}
