/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it intents while a bound
 * AudioCacheService tracks downloaded copies of the tracks. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters them, so the two methods must stay paired. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded or expanded by the playlist
 * manager service, whose broadcasts replace the playlist field and pass it on to the audio
 * service. Player broadcasts then update the seek bar, the time texts, the title and the list
 * rows. Shuffle and repeat modes live in a named preferences file and are copied onto both the
 * activity's playlist and the service's playlist whenever they change.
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
import android.content.res.Resources;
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
 * The adapter calls back into this activity through onItemClick for taps and
 * onCreateContextMenu(menu, position) for long presses, and the same object is the click listener
 * for every transport button.
 */
public class Audio46131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * Registered with the local broadcast manager in onStart for the state, position, now-playing
	 * text, track and error actions, and unregistered in onStop, so it only runs while the
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        // Broadcasts are ignored unless the service is playing the activity's own playlist, so
	        // another screen's playback cannot overwrite this screen's title, seek bar or buttons.
	        if (isPlayingCurrentPlaylist() == false) {
	            return;
	        }

	        if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
	            intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
	            // Enum.valueOf throws when the state extra is missing or names no constant, so the
	            // service has to send a valid PlaybackState name with every state change.
	            switch (AudioService.PlaybackState.valueOf(state)) {
	                // A new track is loading: the title is taken from the service, the pause
	                // button is shown, the time stops blinking and the progress and time text
	                // restart from 0:00.
	                case Preparing:
	                    if (audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    updatePlayPauseButtons(true);
	                    stopTimeBlink();
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTimeText("0:00");
	                    break;

	                case Playing:
	                    refreshPlaybackUi();
	                    updatePlayPauseButtons(true);
	                    stopTimeBlink();
	                    break;

	                // While paused the blinker toggles the current time view on each tick;
	                // stopTimeBlink in the other branches ends this and leaves the view visible.
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    if (blinker != null) {
	                        blinker.start();
	                    }
	                    break;

	                case Stopped:
	                    // onStop sets seekBar to null, so the view is looked up again before it is
	                    // reset.
	                    if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTimeText("0:00");
	                    updatePlayPauseButtons(false);
	                    stopTimeBlink();
	                    // statusText holds whatever setTrackTitle last wrote; the title is blanked
	                    // on stop unless it already shows the no-track text, which is then left in
	                    // place.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	                    break;

	                default:
	                    break;
	            }
	            // Every state change redraws all rows so each row can show the new play state;
	            // recyclerView is set in onCreate and is dereferenced here without a check.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }

	        } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
	                // The position extra is in the same unit as the seek bar maximum, which
	                // refreshPlaybackUi sets from the service duration, and TimeFormatter turns it
	                // into the text shown beside the bar.
	                int pos = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(pos);
	                setCurrentTimeText(TimeFormatter.format(pos));
	            }
	        } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
	            // An empty or missing text becomes the no-track string; a real text is blanked
	            // instead when the service is stopped and the title already shows something other
	            // than no-track, which keeps a stopped player from showing a stale title.
	            if (text == null || text.length() == 0) {
	                text = getString(R.string.no_track);
	            } else {
	                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
	                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    text = "";
	                }
	            }
	            setTrackTitle(text);
	        } else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)
	                && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
	            // Only the ERROR action reaches this branch; TRACK_CHANGED matches none of the
	            // branches and has no effect here. The service's error message replaces the title
	            // when present.
	            String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
	                setTrackTitle(errorMessage);
	            }
	        }
	    }
	}

	/**
	 * Runs on a background thread to reconcile each cache entry of the playlist with the files on
	 * storage and, when the audio service is bound, with what the player is doing. The activity
	 * field must be set before execute, as cacheConnection does; the result is a Boolean telling
	 * onPostExecute whether any entry changed so the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
	    Audio46131 activity;

	    @Override
	    protected final void onCancelled() {
	    }

	    @Override
	    protected final Object doInBackground(Object[] localArgs) {
	        boolean dataWasChanged = false;
	        // The playlist and service references are read once at the start, so the loop works on
	        // those objects even if the activity fields are replaced while it runs.
	        Playlist playlist = activity.playlist;
	        AudioService audioService = activity.audioService;
	        if (playlist != null && activity.cacheService != null) {
	            // A cached file counts as valid only with the storage available. Without it
	            // every keepInCache flag is cleared and every DOWNLOADED entry without the flag
	            // falls back to NONE.
	            boolean storageAvailable = NetworkUtils.isStorageAvailable();
	            boolean onNetwork = NetworkUtils.isAvailable();
	            // With the service bound the loop also updates play states; the else branch below
	            // only repairs the keepInCache flag and DOWNLOADED entries.
	            if (audioService != null) {
	                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                AudioItem currentItem;
	                if (playingCurrentPlaylist) {
	                    currentItem = audioService.getCurrentItem();
	                } else {
	                    // When the service is on another playlist the comparison item is
	                    // AudioItem.empty(), which stands for no current item, and the play-state
	                    // update at the bottom of the loop is skipped because
	                    // playingCurrentPlaylist is false.
	                    currentItem = AudioItem.empty();
	                }
	                int len = playlist.size();
	                for (int i = 0; i < len; i++) {
	                    // Checked before each item so a cancel from onStop ends the walk early;
	                    // the partial result is still returned but onPostExecute ignores it once
	                    // cancelled.
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = playlist.getItem(i);
	                    if (item != null) {
	                        String url = item.uri;
	                        boolean isCurrentItem = item.isSameAs(currentItem);
	                        // Only entries the cache service already knows are reconciled; items
	                        // never cached skip straight to the play-state step.
	                        if (activity.cacheService.hasItem(url)) {
	                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
	                            if (cacheItem.keepInCache) {
	                                // A kept entry whose file is missing, or whose storage is
	                                // unavailable, loses its keep flag; a kept entry with its file
	                                // present is left as it is and changes nothing.
	                                boolean validCache = (storageAvailable && activity.cacheFileExists(cacheItem.fileName));
	                                if (!validCache) {
	                                    // not valid for whatever reason so we're no longer
	                                    // keeping it in the cache
	                                    activity.cacheService.setKeepInCache(url, false);
	                                    dataWasChanged = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean validCache = (storageAvailable && activity.cacheFileExists(cacheItem.fileName));
	                                if (validCache) {
	                                    activity.cacheService.setKeepInCache(url, true);
	                                } else {
	                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
	                                }
	                                dataWasChanged = true;
	                            }
	                            CacheItem.CacheState itemState = cacheItem.state;
	                            // A queued download is resumed only while the network is
	                            // available, and only for downloadable items that are not live
	                            // streams.
	                            if (onNetwork && itemState == CacheItem.CacheState.QUEUED) {
	                                if (item.isDownloadable() && !item.type.isLive()) {
	                                    activity.cacheService.enqueueDownload(item.uri);
	                                }
	                            } else if (itemState == CacheItem.CacheState.PLAYING
	                                    || itemState == CacheItem.CacheState.STREAMING) {
	                                if (!playingCurrentPlaylist || !isCurrentItem) {
	                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
	                                    dataWasChanged = true;
	                                }
	                            }
	                        }
	                        // The service's current item takes its state from the player: playing
	                        // and streaming gives STREAMING, playing otherwise gives PLAYING,
	                        // paused gives PAUSED, and any other state leaves the entry untouched
	                        // through continue. Example: the service is streaming the item at
	                        // index 3, so entry 3 becomes STREAMING and dataWasChanged is true.
	                        if (playingCurrentPlaylist && isCurrentItem) {
	                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
	                            if (audioService.isPlaying()) {
	                                if (audioService.isStreaming()) {
	                                    state = CacheItem.CacheState.STREAMING;
	                                } else {
	                                    state = CacheItem.CacheState.PLAYING;
	                                }
	                            } else if (audioService.isPaused()) {
	                                state = CacheItem.CacheState.PAUSED;
	                            } else {
	                                continue;
	                            }
	                            activity.cacheService.setStatus(url, state);
	                            dataWasChanged = true;
	                        }
	                    }
	                }
	            } else {
	                // Without the service only the storage checks run, since no item can be the
	                // current one.
	                int len = playlist.size();
	                for (int i = 0; i < len; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = playlist.getItem(i);
	                    if (item != null) {
	                        String uri = item.uri;
	                        if (!activity.cacheService.hasItem(uri)) {
	                            continue;
	                        }
	                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
	                        // A kept entry with a valid file is skipped without marking a change;
	                        // a kept entry without one loses the flag.
	                        if (cacheItem.keepInCache) {
	                            boolean validCache = (storageAvailable && activity.cacheFileExists(cacheItem.fileName));
	                            if (validCache) {
	                                // it's ok so we leave it alone (no need to set
	                                // dataWasChanged)
	                                continue;
	                            }
	                            activity.cacheService.setKeepInCache(uri, false);
	                            dataWasChanged = true;
	                        } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                            continue;
	                        } else {
	                            // Same promotion rule as the service branch: an existing file
	                            // makes the entry kept, a missing one resets it to NONE.
	                            boolean validCache = (storageAvailable && activity.cacheFileExists(cacheItem.fileName));
	                            if (validCache) {
	                                activity.cacheService.setKeepInCache(uri, true);
	                            } else {
	                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                            }
	                        }
	                        dataWasChanged = true;
	                    }
	                }
	            }
	        } else if (playlist != null) {
	            AudioCacheService service = activity.cacheService;
	        }
	        // The raw AsyncTask type returns Object, so the flag is boxed and cast back in
	        // onPostExecute.
	        return new Boolean(dataWasChanged);
	    }

	     @Override
	     protected final void onPostExecute(Object arg) {
	         Boolean result = (Boolean)arg;
	         // Nothing is redrawn after a cancel or when no entry changed, and the view may
	         // already be gone.
	         if (!isCancelled() && result && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	         }
	     }
	 }

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * activity's playlist, a missing saved playlist triggers an expansion, and an expansion error
	 * ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Decided before the playlist field is replaced, because the comparison uses the
	            // old playlist: the service gets the new list only when it is bound and holds no
	            // list or one that matches the activity's.
	            boolean updateServicePlaylist = true;
	            if (audioService == null) {
	                updateServicePlaylist = false;
	            } else {
	                Playlist bsp = audioService.getPlaylist();
	                if (bsp != null && bsp.isSamePlaylist(playlist) == false) {
	                    updateServicePlaylist = false;
	                }
	            }
	            // The modes come from preferences, so the user's current shuffle and repeat
	            // choices override whatever modes were stored with the loaded playlist.
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            // The manager hands the playlist over through a static accessor rather than the
	            // intent; null means nothing was produced and the broadcast leaves the screen as
	            // it is.
	            Playlist newPlaylist = Audio46131_PlaylistManager.getPlaylist();
	            if (newPlaylist != null) {
	                Audio46131.this.playlist = newPlaylist;
	                Audio46131.this.playlist.repeatMode = repeatMode;
	                Audio46131.this.playlist.shuffleMode = shuffleMode;
	                // mergePlaylist carries the service's current track over into the new list
	                // before the list view is rebuilt from it.
	                mergePlaylist(Audio46131.this.playlist);
	                refreshPlaylistView();
	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	                // The merged list, with the user's modes, is written back through the manager
	                // service.
	                savePlaylist();
	                if (updateServicePlaylist) {
	                    audioService.setPlaylist(Audio46131.this.playlist);
	                    audioService.startIndex = 0;
	                }
	                refreshPlaybackUi();
	                // The paused state is not sent again by the service, so the time blink is
	                // restarted here when the new list is the one on hold.
	                if (audioService != null && isPlayingCurrentPlaylist()) {
	                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                        if (blinker != null) {
	                            blinker.start();
	                        }
	                    }
	                }
	            }
	        } else if ("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No saved playlist could be loaded, so the list is built again from the resource
	            // arrays through the manager.
	            expandPlaylist();
	        } else if ("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same replacement steps as PLAYLIST_LOADED, without saving, since expandPlaylist
	            // already asks the manager to save after expanding.
	            boolean updateServicePlaylist = true;
	            if (audioService == null) {
	                updateServicePlaylist = false;
	            } else {
	                Playlist bsp = audioService.getPlaylist();
	                if (bsp != null && bsp.isSamePlaylist(playlist) == false) {
	                    updateServicePlaylist = false;
	                }
	            }
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist newPlaylist = Audio46131_PlaylistManager.getPlaylist();
	            if (newPlaylist != null) {
	                Audio46131.this.playlist = newPlaylist;
	                Audio46131.this.playlist.repeatMode = repeatMode;
	                Audio46131.this.playlist.shuffleMode = shuffleMode;
	                mergePlaylist(Audio46131.this.playlist);
	                Audio46131.this.refreshPlaylistView();
	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	                if (updateServicePlaylist) {
	                    audioService.setPlaylist(Audio46131.this.playlist);
	                    audioService.startIndex = 0;
	                }
	            }
	            // Runs whether or not a playlist came back, so the refresh indicator never
	            // outlives the expansion.
	            hideRefreshProgress();
	        } else if ("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String arg = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
	            if (arg != null) {
	                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
	                // effect, while loading and saving errors are ignored here.
	                PlaylistStatus status = PlaylistStatus.valueOf(arg);
	                switch (status) {
	                case ERROR_EXPANDING:
	                    hideRefreshProgress();
	                    break;

	                case ERROR_LOADING:
	                case ERROR_SAVING:

	                default:
	                }
	            }
	        }
	    }

	    // Hands the new playlist to the audio service, keeping the track that is currently playing.
	    private void mergePlaylist(Playlist newPlaylist) {
	        // Nothing is merged without a bound service or a new list.
	        if (audioService == null)
	            return;
	        if (newPlaylist == null) {
	            return;
	        }
	        // If the service holds a list that is neither the activity's playlist nor the same
	        // playlist as the new one, the method returns and the service keeps playing its own
	        // list untouched.
	        Playlist prevPlaylist = audioService.getPlaylist();
	        if (prevPlaylist != null) {
	            Playlist.prepare();
	            if (!prevPlaylist.equals(playlist)) {
	                if (!prevPlaylist.isSamePlaylist(newPlaylist)) {
	                    return;
	                }
	                // The current track is found first through the old list's current index, if
	                // the item there still matches the service's current item, then by searching
	                // the new list by item and finally by uri. Example: the service plays item b
	                // at index 2 of the old list, and b sits at index 5 of the new list, so the
	                // new list's current index becomes 5.
	                int srcIndex = prevPlaylist.getCurrentIndex();
	                if (srcIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(srcIndex), audioService.getCurrentItem())) {
	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        srcIndex = newPlaylist.indexOf(currentItem);
	                        if (srcIndex == -1) {
	                            srcIndex = newPlaylist.indexOfUri(currentItem.uri);
	                        }
	                    } else {
	                        srcIndex = -1;
	                    }
	                }
	                // isValidIndex rejects -1 and out-of-range values, so a track missing from the
	                // new list leaves its current index unchanged.
	                if (newPlaylist.isValidIndex(srcIndex)) {
	                    newPlaylist.setCurrentIndex(srcIndex);
	                }
	            }
	            // The playback state is copied so savePlaybackState later stores the service's
	            // real state with the new list.
	            newPlaylist.playbackState = audioService.getPlaybackState();
	        }
	        audioService.setPlaylist(newPlaylist);
	        audioService.startIndex = 0;
	    }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the material
	 * theme is in use.
	 */
	private static AndromoActivity.ThemeChecker reachabilityChecker = new ThemeChecker();

	private static boolean initialized = true;
	/**
	 * Has the same value as PLAYLIST_NAME used by expandPlaylist, so the playlist built here and
	 * the one expanded by the manager carry one key.
	 */
	private static final String playlistKey = "Audio46131/playlist_384335_266178_46131";
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int dialogIdTrackInfo = 2;
	public static final int dialogIdGettingTrackInfo = 3;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppNames.getIndex, and it is used to fetch
	 * the app name for share texts.
	 */
	int themeId = -1;

	/**
	 * Key names in the preferences file returned by getAppPreferences.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Builds the analytics event name, "audio" + "_" + "event", that is audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position remembered across
	 * the permission prompts; -1 means no request is pending, and every outcome of a prompt resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private int toolbarColor;
	/**
	 * Rotation of the default display as read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; together with
	 * shouldAutoPlay it is consumed once by whichever of refreshPlaylistView and
	 * onServiceConnected first sees both the playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private boolean shouldAutoPlay;
	/**
	 * Running cache sync task, started by cacheConnection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	/**
	 * Starting tint for the controls; applyTheme replaces it in onCreate and whenever the toolbar
	 * swatch is ready.
	 */
	private int activeColor = -536870913;
	private boolean showShareAction = true;
	/**
	 * Set when the track type and file arrays describe a playlist the manager has to expand; it
	 * makes onStop save the playlist and onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh entry; saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the options menu is built and whenever the refresh entry was removed; the
	 * progress methods fall back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen; it is replaced by the playlist receiver and may be swapped for the
	 * service's own instance in onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Each tick shows the current time view when blinkVisible is true and hides it otherwise, then
	 * flips the flag, so the time blinks while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	    @Override
	    public final void run() {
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
	private boolean blinkVisible = false;
	private int inactiveColor = -536870913;
	/**
	 * Uri of the last live stream whose info request produced no metadata; isNewHtml returns false
	 * for it, so a second request for that stream shows the dialog without fetching again.
	 */
	volatile String lastBadHtml;
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * True while the track info dialog should be up; both dialog buttons clear it, and it is saved
	 * so the dialog comes back after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched, non-null while the progress dialog is pending; it is saved
	 * as a parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem trackInfoItem;
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Content view of the track info dialog, inflated by onCreateDialog and filled by
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	private CacheConnection cacheConnectionHolder;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache file name set on the cache service before it loads.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Texts shown in the track info dialog, filled by showTrackInfo and carried through the
	 * instance state; trackInfoScrollY is the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when the refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the progress when it sees it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True once audioConnection has connected; serviceBinding marks a bind call that has not
	 * connected yet, and onStop unbinds when either is set.
	 */
	private boolean serviceBound;
	/**
	 * Connects the audio service, lines its playlist up with the activity's and runs any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	        // The service must return a ServiceBinder; the reference it wraps is read here and
	        // null-checked below.
	        ServiceBinder binder = (ServiceBinder) service;

	        // Get the local (Activity) Service object (AudioService).
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        // The controls are brought up to date first, so they match the service before any
	        // autoplay starts.
	        refreshPlaybackUi();
	        if (audioService != null && isPlayingCurrentPlaylist()) {
	            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                if (blinker != null) {
	                    blinker.start();
	                }
	            }
	        }

	        if (playlist != null && audioService != null) {
	            // Autoplay only when the service is stopped, or paused on a different playlist.
	            boolean canAutoPlay = audioService.isStopped()
	                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
	            Playlist newPlaylist = audioService.getPlaylist();
	            // A non-empty service list matching the activity's is adopted by the activity, so
	            // both share one instance with its current index and state; otherwise the service
	            // is given the activity's list.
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
	            } else {
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
	                audioService.setAutoPlay(false);
	            }
	            // An explicit track from the intent wins over the plain autoplay flag; both are
	            // cleared even when playback was not started, so autoplay fires at most once per
	            // launch.
	            if (autoPlayTrack >= 0) {
	            	if (canAutoPlay) {
	            		playTrack(autoPlayTrack);
	            	}
	            	autoPlayTrack = -1;
	            	shouldAutoPlay = false;
	            } else if (shouldAutoPlay) {
	            	if (canAutoPlay) {
	            		playTrack(0);
	            	}
	            	shouldAutoPlay = false;
	            }
	        }
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};
	private AudioServiceReceiver audioReceiver;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private boolean serviceBinding;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Running metadata fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread; it
	 * is used to remove and show dialogs from fetch callbacks.
	 */
	final private Handler handler = new Handler();

	/**
	 * Connects the cache service, loads its saved entries and starts the sync task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
	        ServiceBinder binder = (ServiceBinder) arg1;

	        cacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheBound = true;
	        // The file name is set and the saved entries loaded before the sync task starts.
	        cacheService.setCurrentFile(CACHE_FILE);
	        cacheService.loadIfNotMissing("Audio46131_cache.dat");

	        // Brings the cache states in line with the playlist and the player.
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = Audio46131.this;
	        cacheTask.execute();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        cacheBound = false;
	        cacheConnectionHolder = null;
	    }
	};


    /**
     * Builds "title (artist, album, genre)" and adds the URL for remote items, leaving out empty
     * parts. Example: title "Rain", album "Forest", genre "Ambient" gives "Rain (Forest,
     * Ambient)". Without a title the URL is used alone. The result is wrapped in
     * listening_to unless it is empty.
     */
    private String describeItem(AudioItem item) {
    	String title = "";
    	if (item != null) {
        	String name = item.title;
        	if (name != null && name.length() > 0) {
        		String artist = item.artist;
        		String album = item.album;
        		String genre = item.year;
        		boolean hasArtist = (artist != null && artist.length() > 0);
        		boolean hasAlbum = (album != null && album.length() > 0);
        		boolean hasGenre = (genre != null && genre.length() > 0);
        		if (hasArtist || hasAlbum || hasGenre) {
        			name += " (";
        			if (hasArtist) {
        				name += artist;
        				if (hasAlbum) {
        					name += ", " + album;
        				}
        				if (hasGenre) {
        					name += ", " + genre;
        				}
        			} else if (hasAlbum) {
        				name += album;
        				if (hasGenre) {
        					name += ", " + genre;
        				}
        			} else if (hasGenre) {
        				name += genre;
        			}
        			name += ")";
        		}
                // A remote item gets its uri after a space. Example: title Rain with no other
                // parts on a remote item gives Rain followed by a space and the uri.
                if (item.isRemote()) {
                	if (name.length() > 0) {
                		name += " ";
                	}
                	name += item.uri;
                }
                title = name;
        	} else {
        		String source = item.uri;
        		if (source != null && source.length() > 0) {
        			title = item.uri;
        		}
        	}
    	}
    	// An empty description returns an empty string instead of a wrapped one, so callers can
    	// test its length and fall back to the app name.
    	return title.length() == 0 ? "" : getString(R.string.listening_to, new Object[] { title });
	}


    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the name is
     * turned into a path by the cache service and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		// Dispatches on the id of the tapped control.
		int id = view.getId();
		RecyclerView.Adapter adapter;
		if (id == R.id.play) {
			if (audioService != null) {
			    // Playing always hands the activity's list to the service first, so the play
			    // button switches the service to this screen's playlist.
			    audioService.setPlaylist(playlist);
			    audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index sent is the playlist's current index, or 0 without a playlist; other
				// code here treats a current index of -1 as no selection.
				int index = 0;
				if (playlist != null) {
				    index = playlist.getCurrentIndex();
				}
				startService(intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index)
				    .putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0));

				getAnalyticsEventName();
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
            // While the service plays this list the service moves to the previous track; otherwise
            // only the local selection moves, and the next play starts from it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances while it plays this list, otherwise the
            // local list advances with a manual reason and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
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
	 * The menu item id is the playlist position and the group id is the action. Both are set in
	 * onCreateContextMenu, and the group numbers here must match.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Items without a playlist position are not from this activity's context menu and go to
		// the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent = null;
		boolean handled = false;
		switch (groupId) {
		// Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound; the
		// write-settings permission is needed first, and setRingtoneAfterPermission then checks
		// storage permission. The same group number is reused as the permission request code.
		case 1:
			if (ringtoneEnabled == false)
				break;
			if (canWriteSettings()) {
				setRingtoneAfterPermission(1, position);
			} else {
				requestWriteSettingsPermission(1, position);
			}
			return true;

		case 2:
			if (notificationEnabled == false)
				break;
			if (canWriteSettings()) {
				setRingtoneAfterPermission(2, position);
			} else {
				requestWriteSettingsPermission(2, position);
			}
			return true;

		case 3:
			if (alarmEnabled == false)
				break;
			if (canWriteSettings()) {
				setRingtoneAfterPermission(3, position);
			} else {
				requestWriteSettingsPermission(3, position);
			}
			return true;

		case 6:
		    // The item is stored and the progress dialog shown; onPrepareDialog starts the actual
		    // fetch from trackInfoItem.
		    AudioItem item2;
			if (playlist != null) {
			    item2 = playlist.getItem(position);
			    if (item2 != null) {
			        item2.type.isLive();
			        trackInfoItem = item2;
			        showDialog(dialogIdGettingTrackInfo);
			    }
			}
            break;

        case 4:
            // Shares the item's description, or the app name line when the item gives an empty
            // one.
            if (!shareEnabled) break;

            String text = null;
            if (playlist != null) {
                AudioItem shareItem = playlist.getItem(position);
                if (shareItem != null) {
                    text = describeItem(shareItem);
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                new Object[] { AppNames.getName(this, themeId) });
                    }

                    // share the text
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
                return true;
            }
            break;

		case 11:
		    // download the item and play it once it is available
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                    // Each pending intent gets a fresh request code from IdGenerator, since
                    // pending intents with the same code and the same intent would be merged and
                    // share extras.
                    int requestCode = IdGenerator.next();
                    Playlist list = playlist;
                    String title = downloadItem.title;
                    // The play intent carries the position, playlist id and manager prefix, plus a
                    // nested pending intent that asks the playlist manager to load the saved
                    // playlist, and is handed to the cache service as the autoplay intent of the
                    // download.
                    Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
                    playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio46131_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio46131_PlaylistManager.createLoadIntent(this, "Audio46131_playlist.json");
                    playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // The pending intent is checked before the download is started, so no download
                    // is requested without a way to play it.
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the same request is sent
                    // as a start intent to AudioCacheService.
                    if (cacheService != null) {
                        cacheService.download(downloadItem.uri, false, true, service);
                    } else {
                        Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", service);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        // Puts the item back into the download queue, directly or through a start intent, without
        // autoplay.
        case 12:
            if (playlist != null) {
                AudioItem resumeItem = playlist.getItem(position);
                if (resumeItem != null && resumeItem.isDownloadable() && !resumeItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.enqueueDownload(resumeItem.uri);
                        return true;
                    }
                    intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", resumeItem.uri);
                    intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;

		case 13:
            // Cancelling needs the bound cache service; without it the case ends at the break.
            if (playlist != null && cacheService != null) {
                AudioItem pauseItem = playlist.getItem(position);
                if (pauseItem != null) {
                    cacheService.cancelDownload(pauseItem.uri);
                    return true;
                }
            }
            break;

		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pausing from the menu only applies when the row is the service's current item in this
		// same playlist.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			    audioService.startIndex = 0;
			    audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			    audioService.startIndex = 0;
			    audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;

        case 18:
            // For the item being played the service seeks to 0 and the stored progress is reset;
            // for any other item only the cache service's stored progress goes back to 0.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

		case 19:
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem != null) {
                    if (cacheService != null) {
                        // The cached copy is deleted directly when the cache service is bound,
                        // otherwise through a DELETE start intent.
                        cacheService.deleteCached(deleteItem.uri);
                        return true;
                    }
                    intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every case that breaks ends here and reports the item as handled, including disabled or
		// unmatched actions; only position -1 and unknown groups reach the superclass.
		return true;
	}


	@Override
	public void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
	    // Needed before onStart, which registers the receivers with it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio46131_activity_title);

	    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
	    if (musicControls != null) {
	        musicControls.setLayoutResource(R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
	        musicControls.setInflatedId(-1);
	        View v = musicControls.inflate();
	        if (v == null) {
	            musicControls.setVisibility(View.GONE);
	        }
	    }
	    // The buttons are cached here and looked up again lazily by updatePlayPauseButtons.
	    if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	        playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
	    }
	    ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
	    if (btnPrev != null) {
	        btnPrev.setOnClickListener(this);
	    }
	    ImageButton btnNext = (ImageButton)findViewById(R.id.next);
	    if (btnNext != null) {
	        btnNext.setOnClickListener(this);
	    }
	    ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (btnShuffle != null) {
	        btnShuffle.setOnClickListener(this);
	    }
	    ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (btnRepeat != null) {
	        btnRepeat.setOnClickListener(this);
	    }
        // The recycler view must exist in the layout; many methods use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNames.getIndex(this);
        }

        // true while the track info dialog is showing or still being fetched
        boolean trackInfoPending = false;
        // A non-null bundle means the activity is being recreated, so dialog, title and refresh
        // state come back from it.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                // A saved trackInfoItem means a fetch was still running, which counts as pending
                // even if the dialog flag was false.
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
    	// Plain autoplay only applies to a fresh launch that did not come from the notification.
    	shouldAutoPlay = (bundle == null && fromNotification == false);

    	// Nothing is in flight at the manager: an expandable playlist is loaded from its saved
    	// file, accepted up to 24 * 3600000 ms, that is 86,400,000 ms or one day, old, or with 0
    	// instead while track info is shown or pending; otherwise the list is built directly from
    	// the resource arrays.
    	if (!Audio46131_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio46131_track_types, R.array.Audio46131_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = playlistKey;
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio46131_track_files,
                        R.array.Audio46131_track_titles,
                        R.array.Audio46131_track_descriptions,
                        R.array.Audio46131_track_types);
                // The built list takes the stored modes and the class name as id, the same fields
                // expandPlaylist sets.
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.playlistId = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
    	} else {
    	    // The manager is still busy and its broadcast will deliver the playlist; on a fresh
    	    // start the expandable flags are worked out here, while a recreated activity already
    	    // restored them from the bundle.
    	    if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio46131_track_types, R.array.Audio46131_track_files);
    	    }
            if (Audio46131_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

    	// Set the volume control stream (audio stream index) to be the content
    	// music volume of the device.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

      	LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);
    	// The content ad is loaded into the ad layout; onDelayedAdLoad repeats the same call.
    	AdManager.loadContentAd(this, adContent);

    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if (display != null) {
    	    displayRotation = display.getRotation();
    	}

    	// -1 is the int 0xFFFFFFFF, the value applyTheme takes as a request to read the toolbar
    	// theme's text color.
    	applyTheme(-1);
	}


	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The view is inflated once per created dialog and filled in onPrepareDialog; both OK and
        // cancel clear showingTrackInfo so the dialog is not restored after recreation.
        case dialogIdTrackInfo:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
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

        case dialogIdGettingTrackInfo:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next request builds it
            // afresh; nothing happens if no task is running.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(dialogIdGettingTrackInfo);
                    }
                }
            });
            return progress;

        default:
            return super.onCreateDialog(id);
        }
    }





    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is shown as a toolbar icon when showShareAction is set and removed from
        // the menu otherwise.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a progress that was requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);
    }


    @Override
	protected void onDestroy() {
        // The fetch is cancelled so its callback cannot show a dialog on a destroyed activity; the
        // service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String message;
		boolean handled = true;
        Playlist.RepeatMode repeatMode;
	    Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		case R.id.share:
		    String text = "";
			// The service's now-playing text is preferred, skipping the no-track text, with the
			// uri added for remote items; without a loaded track the playlist's current item is
			// described instead, and an empty result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
	            message = audioService.getNowPlayingText();
	            if (message != null && message.length() > 0 && message.equals(getString(R.string.no_track)) == false) {
	            	text = getString(R.string.listening_to, new Object[] { message });
	            }
	            AudioItem item2 = audioService.getCurrentItem();
	            if (item2 != null) {
	            	if (item2.isRemote()) {
	            		if (text.length() > 0) {
	            			text += " ";
	            		}
	            		text += item2.uri;
	            	}
	            }
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item2 = playlist.getCurrentItem();
                text = describeItem(item2);
            }
		    if (text.length() == 0) {
		        text = getString(R.string.listening_to, new Object[] { AppNames.getName(this, themeId) });
		    }

		    // share the text
		    Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, text);
		    startActivity(intent);
		    break;

	    case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.repeat_mode_off:
            // Repeat entries act only with a playlist loaded; otherwise the item goes to the
            // superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt by the expansion.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        default:
            handled = false;
            break;
		}
		// Unhandled items, including the shuffle entries here, go on to the superclass after any
		// work done above.
		return handled ? true : super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so refreshPlaylistView
        // can scroll back to them.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case dialogIdTrackInfo:
            // Each optional row is shown with its heading and divider only when its text is
            // non-empty, and hidden otherwise; the title row always shows, falling back to the
            // no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView line;

                line = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (line != null) {
                    line.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineDivider = trackInfoView.findViewById(R.id.artist_line);
                line = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineDivider != null) lineDivider.setVisibility(View.VISIBLE);
                    if (line != null) {
                        line.setText(trackInfoArtist);
                        line.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineDivider != null) lineDivider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineDivider = trackInfoView.findViewById(R.id.album_line);
                line = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineDivider != null) lineDivider.setVisibility(View.VISIBLE);
                    if (line != null) {
                        line.setText(trackInfoAlbum);
                        line.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineDivider != null) lineDivider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineDivider = trackInfoView.findViewById(R.id.year_line);
                line = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineDivider != null) lineDivider.setVisibility(View.VISIBLE);
                    if (line != null) {
                        line.setText(trackInfoYear);
                        line.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineDivider != null) lineDivider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                line = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineDivider != null) lineDivider.setVisibility(View.VISIBLE);
                    if (line != null) {
                        line.setText(trackInfoShoutcast);
                        line.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineDivider != null) lineDivider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                lineDivider = trackInfoView.findViewById(R.id.description_line);
                line = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineDivider != null) lineDivider.setVisibility(View.VISIBLE);
                    if (line != null) {
                        line.setText(trackInfoDescription);
                        line.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description, restoring the offset saved in the instance state.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineDivider != null) lineDivider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                }
            }
            break;

        case dialogIdGettingTrackInfo:
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams are fetched only when their uri differs from lastBadHtml; a stream
                // that failed last time gets the empty metadata at once.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader streamTask = new Downloader(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataTask.Listener listner = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset items are read from the app's assets, with the playlist folder
                    // prepended when it is set; other items use RemoteInfoTask on the uri.
                    // Example: folder sounds and uri rain.mp3 open the asset sounds/rain.mp3.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listner);
                        trackInfoTask = assetTask;
                        try {
                            String assetId = item.uri;
                            String subdir = playlist != null ? playlist.folder : null;
                            if (subdir != null && !"".equals(subdir)) {
                                assetId = subdir + "/" + assetId;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetId) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(dialogIdGettingTrackInfo);
                                }});
                            }
                        }
                    } else {
                        RemoteInfoTask shoutTask = new RemoteInfoTask(listner);
                        trackInfoTask = shoutTask;
                        shoutTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without an item, as after a recreation whose fetch state was lost, the progress
                // dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(dialogIdGettingTrackInfo);
                    }});
                }
            }
            break;

        default:
            break;
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The fetch state is cleared first, and all dialog work is posted to the handler so it
        // runs on the UI thread whatever thread delivered the metadata.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(dialogIdGettingTrackInfo);
                String sc;
                // Stream status shows for a live item only. TrackMetadata.empty() is compared by
                // reference, so only that shared instance or null counts as no metadata.
                if (!item.type.isLive() || info == null || info == TrackMetadata.empty()) {
                	sc = "";
                    trackInfoTitle = item.title;
                } else {
                	String EOL = System.getProperty("line.separator");
                    // A metadata song title is appended to the title after a blank line.
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + EOL + EOL + info.getSongTitle() : item.title;
                    // Builds five lines: online or offline status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate.
                    sc = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
            			EOL + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
            			EOL + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
            			EOL + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
            			EOL + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                }
                trackInfoShoutcast = sc;
                // Missing metadata leaves artist, album and year empty, which hides those rows in
                // onPrepareDialog.
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(dialogIdTrackInfo);
                // A live stream that produced no metadata is remembered, so the next request for
                // it skips the fetch.
                if (item.type.isLive() && (info == null || info == TrackMetadata.empty()) && isNewHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }});
        }
    }

    private boolean isNewHtml(String source) {
        // Null is never new, and a uri equal to lastBadHtml is not new either.
        return source != null && !source.equals(lastBadHtml);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem option, item;
        SubMenu submenu;
		// The submenu entry matching the stored shuffle mode is checked each time the menu opens.
		option = menu.findItem(R.id.shuffle_mode);
		if (option != null) {
			submenu = option.getSubMenu();
			if (submenu != null) {
				option = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		option = menu.findItem(R.id.repeat_mode);
        if (option != null) {
            submenu = option.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Any repeat mode not listed falls to the default label and checks the off entry.
                switch (repeatMode) {
                default:
                case OFF: 
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK: 
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the context menu groups; group 3 maps to ringtone type 4, the
		// value getRingtoneTypeName expects for alarms. pendingItemIndex still holds the row, and
		// both pending values are cleared for every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 2);
			}
			break; 

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 4);
			}
			break;

		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
		}
		pendingRequestCode = -1;
        pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	    // Only expandable playlists are refreshed on restart: an expanded status expands again and
	    // a saved status reloads with a one-day maximum age.
	    if (playlistExpandable) {
    	    AdManager.refresh();
    	    PlaylistStatus status = Audio46131_PlaylistManager.readStatus(this);
    	    if (status == PlaylistStatus.EXPANDED) {
    	        expandPlaylist();
    	    } else if (status == PlaylistStatus.SAVED) {
    	        loadPlaylist(24 * 3600000L);
    	    }
	    }
	}


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while its fetch is pending, which makes onCreate treat the track
        // info as pending.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
	protected void onStart() {
	    super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheBound) {
            // The flag takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // serviceBinding stops a second bind while the first connection has not arrived;
        // onServiceConnected then sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field to null, so registrations stay paired with start and stop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with the service, or resets them while it is not yet
        // connected.
        refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Audio46131_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
		}
        // Cancelling first means a late result cannot redraw the list after the services are
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and the blink and
        // refresh progress stop with the activity.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();
        hideRefreshProgress();
	}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the text color is still applied to the controls.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

	private void playTrack(int index) {
        // The current index is set on the playlist before the service gets it, so the service
        // starts from the chosen row.
        if (playlist != null) playlist.setCurrentIndex(index);
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem item = null;
	    if (adapter != null) {
	        // The item is taken from the adapter, so nothing is played when the adapter or the row
	        // is missing.
	        item = (AudioItem)adapter.getItem(index);
	    }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startService(intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index));
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // A bound service only needs the UI refreshed; otherwise the play intent is also
                // used to bind, and onServiceConnected refreshes the controls.
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
	}


    private String getRingtoneTypeName(int setType) {
    	String ringtoneType;
        // Only types 1, 2 and 4 have names; callers map context menu group 3 to 4 first, since any
        // other value throws.
        switch(setType) {
        case 1: 
        	ringtoneType = getString(R.string.ringtone);
            break;

        case 2: 
        	ringtoneType = getString(R.string.notification_sound);
            break;

        case 4: 
        	ringtoneType = getString(R.string.alarm_sound);
            break;

        default: 
        	throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return ringtoneType;
    }


	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so it is saved with the
		// instance state and compared against by the receivers.
		statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Only valid positions get a menu; the group ids set here are the actions dispatched by
		// onContextItemSelected and the item id is the position.
		if (playlist != null && playlist.isValidIndex(position)) {
		    AudioItem item = playlist.getItem(position);
		    if (item != null) {
		        menu.setHeaderTitle(item.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		    } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
			// The ringtone entry also needs a phone radio, as hasPhoneService reports it.
			if (ringtoneEnabled == true && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled == true) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled == true) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled == true) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its click and context menu listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46131));
    	} else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
    	}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
	        // Scrolls back to the first fully visible row stored by savePlaybackState, or to 0.
	        int pos = prefs.getInt("listIndex", 0);
		    if (layoutManager != null) {
			    layoutManager.scrollToPosition(pos);
		    }
	    }
    	// Autoplay runs only with both playlist and service ready. It plays when the service is
    	// stopped, or paused on a different playlist.
    	if (playlist != null && audioService != null) {
    	    // An explicit track plays when the service is stopped or paused on another list; -1
    	    // marks it consumed.
    	    if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
    	    } else if (!shouldAutoPlay) {
    	        // With no autoplay pending the method ends here and leaves shouldAutoPlay as it
    	        // is.
    	        return;
    	    } else {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
    	    }
    	    shouldAutoPlay = false;
    	}
	}

    private SharedPreferences getAppPreferences() {
        // Named preferences file holding the shuffle and repeat modes, apart from the per-activity
        // getPreferences file that holds the list position and playback state.
        SharedPreferences prefs = getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", MODE_PRIVATE);
        return prefs;
    }


    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key gives OFF; a stored name that matches no constant makes valueOf throw.
            // The fallbacks below only apply when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }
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


    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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


    private void applyTheme(int themeColor) {
        // 0xFFFFFFFF, that is -1, asks for the toolbar theme's text color; if the theme attribute
        // does not resolve, activeColor keeps its previous value. Any other value is used as it
        // is.
        if (themeColor == 0xFFFFFFFF) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, resId));
                this.activeColor = themeColor;
            }
        } else {
            this.activeColor = themeColor;
        }
        // The inactive tint starts as the active one and is derived from the toolbar theme when it
        // resolves; shuffle and repeat start with it and their indicators switch to the active
        // tint when enabled.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, resId), activeColor);
        }

        ImageView pause;
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }


    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state and current index are stored only with a playlist; commit
                        // writes them synchronously before the method returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList;
        if (playlist != null) {
            // The activity's list is shuffled as soon as shuffle is turned on; turning it off only
            // changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Our list was just shuffled, so the service's list is shuffled only when it
                    // fails hasSameOrder with ours.
                    if (serviceList.hasSameOrder(playlist) == false) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted, so getShuffleMode returns it from now on.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle;
        int color;
        shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            Resources res = getResources();
            // Sequential mode gets the plain icon with the inactive tint; shuffle keeps its icon
            // and gets the active tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


	private void savePlaylist() {
	    Intent intent = new Intent("fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.SAVE", null, this, Audio46131_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46131_playlist.json");
        // The playlist is handed to the manager through its static setter before the service
        // starts, so the service finds it when it handles the save.
        Audio46131_PlaylistManager.setPlaylist(playlist);
        startService(intent);
	}
 

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service and the activity's list both take the mode, and it is persisted for
        // getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView radio;
        int color;
        radio = (ImageView)findViewById(R.id.indicator_repeat);
        if (radio == null) {
            return;
        }
        Resources res = getResources();
        // OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon and ALL_TRACKS
        // the repeat icon, both with the active tint.
        switch (repeatMode) {
        case OFF:
            radio.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;

        case ONE_TRACK:
            radio.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;

        case ALL_TRACKS:
            radio.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
            radio.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;

        default:
            radio.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
            radio.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        radio.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        // The pending type and row are stored first, so onActivityResult can continue the request
        // once the settings screen returns.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this package to write
                        // settings; request code 50 is the one onActivityResult looks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }


    private void setRingtoneAfterPermission(int type, int index) {
    	// The type doubles as the storage permission request code, which
    	// onRequestPermissionsResult maps back to a ringtone type.
    	pendingRequestCode = type;
    	pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform's rationale flag decides whether the explanation dialog comes before
            // the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio46131.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default: 
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, 
	                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With storage permission already granted the sound is set at once; group 3 maps to
            // ringtone type 4.
            switch (type) {
            case 1:
            	setAsSound(index, 1);
                break;
            case 2:
            	setAsSound(index, 2);
                break;
            case 3:
            	setAsSound(index, 4);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(permissionMessage)
        .setPositiveButton(R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }


    private void setAsSound(int index, int ringtoneType) {
		// External storage must be mounted before any sound can be set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
			return;
		}

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
	        if (item != null) {
		        // Live streams cannot be set, and the ringtone type also needs a phone radio;
		        // other types go ahead without one.
		        if (item.type.isLive()) {
		            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
		                    getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		        	return;
			    }
		        if (!hasPhoneService() && ringtoneType == 1) {
		    	    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            return;
			    }
			    // The item, the playlist folder and the ringtone type go to SetRingtoneService,
			    // which reports back through the ringtone broadcasts.
			    Intent intent = new Intent(this, SetRingtoneService.class);
	            intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
	            intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    startService(intent);
	        } else {
	            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
	        }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
	}


	private void setCurrentTimeText(String time) {
		// The view is looked up lazily and cached; onStop does not clear this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    private void showRefreshProgress() {
        boolean needProgress;
        // With the refresh item present its action view is expanded; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        } else {
            needProgress = true;
        }
        startProgressWhenReady = needProgress;
    }


    private void hideRefreshProgress() {
        // startProgressWhenReady is cleared either way, so a stale request does not start the
        // progress on the next menu build.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.LOAD", null, this, Audio46131_PlaylistManager.class);
        loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46131_playlist.json");
        // The maximum age is in milliseconds and decides for the manager whether the saved
        // playlist file is recent enough.
        loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }


    private boolean canWriteSettings() {
        boolean isTrue = true;
        // Below API 23 there is no separate write-settings permission, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isTrue = Settings.System.canWrite(this);
        }
        return isTrue;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // The pending request is resumed only when both values survived; otherwise the
                // pending state is cleared.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }


    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds the same playlist as the activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced by the service text only when nothing, or the no-track
                // text, is shown yet.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // -1 from the service means no position and shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int time = audioService.getDuration();
                if (time != -1) {
                	setTotalTimeText(TimeFormatter.format(time));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The progress runnable then reschedules itself every 1000 ms while playback
                    // continues.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A drag seeks the service only while it still plays this list, but the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                            	audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without this playlist playing every control is reset and the rows are redrawn.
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
    }


    private void stopTimeBlink() {
    	// The time view is forced visible so a blink does not leave it hidden.
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }


    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run updates the bar and time from the service and posts itself again after 1000
            // ms only while playing, so the updates stop on their own.
            if (audioService != null) {
                if (seekBar == null) return;
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    private void updatePlayPauseButtons(boolean isPlaying) {
	    // The pause button shows only when playing and the service holds this list; otherwise play
	    // shows, so exactly one of the two is visible when both exist.
	    boolean isPlaying2 = isPlaying && isPlayingCurrentPlaylist();
	    if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	        if (isPlaying2) {
	            playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
	    }
	    if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        if (isPlaying2) {
	            pauseButton.setVisibility(View.VISIBLE);
	        } else {
	            pauseButton.setVisibility(View.GONE);
	        }
	    }
    }


	// ------------------------------------------------------
	// showToast:
	// ------------------------------------------------------

	private void showToast(String message) {
		// Empty messages are ignored; the shared toast gets the new text and is shown again.
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio46131_activity_title);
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
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }


	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the material theme check passes.
		return reachabilityChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	

    private static final String PLAYLIST_NAME = "Audio46131/playlist_384335_266178_46131";


    private void expandPlaylist() {
        // The expander carries only the key, modes and id; the track arrays go by resource id, and
        // the manager expands, saves because SAVE_AFTER_EXPANDING is true, and answers with
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio46131_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46131_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46131_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46131_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46131_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46131_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress starts here and is hidden by the expanded or error broadcast.
        showRefreshProgress();
    }
}
