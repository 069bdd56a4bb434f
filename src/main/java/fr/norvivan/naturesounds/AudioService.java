package fr.norvivan.naturesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with MediaPlayer: bundled sounds from the assets,
 * downloaded tracks from the audio cache, the others from their URL. It is bound by the playlist
 * screens and started with the play, pause, stop, next and previous actions; it tells its state
 * with local broadcasts and runs in the foreground, with a notification that opens the playing
 * screen, while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String TAG = "AudioService";
	private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String BROADCAST_PREFIX = "fr.norvivan.naturesounds.broadcast.";
	private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.extra.";
	private static final String CHANNEL = "audio_player";

	/** How often the position is told while playing, in milliseconds. */
	static final long POSITION_INTERVAL = 1000;

	/** The running service, for the playlist managers' calls. */
	private static AudioService instance;

	/**
	 * The track a play request without a track index starts from.
	 */
	public int startIndex;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcaster;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;

	/** A play request waiting for its playlist to be loaded by the playlist's manager. */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private PendingIntent pendingLoadIntent;
	private BroadcastReceiver pendingErrorReceiver;

	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == PlaybackState.Playing)
			{
				Intent intent = broadcastIntent("POSITION_CHANGED");
				intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
				broadcaster.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist; a play request waiting for it now plays.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;

		if (service != null && loaded != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.adopt(loaded);
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a playlist again (the argument is the playlist before the
	 * expansion). A play request waiting for it asks for the new file, which the manager loads
	 * once it has saved it.
	 */
	public static void onPlaylistExpanded(final Playlist original)
	{
		final AudioService service = instance;

		if (service != null && original != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (original.id != null && original.id.equals(service.pendingPlaylistId))
						service.send(service.pendingLoadIntent);
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
			next();
		else if (ACTION_PREVIOUS.equals(action))
			previous();

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacksAndMessages(null);
		clearPendingRequest();
		releasePlayer();

		if (instance == this)
			instance = null;

		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Takes a playlist; with auto play on, an idle service starts it at startIndex.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;

		if (playlist != null)
			playlist.playbackState = state;

		if (autoPlay && playlist != null && state == PlaybackState.Stopped)
			playIndex(startIndex);
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track comes from the network, not from the assets or the cache.
	 */
	public boolean isStreaming()
	{
		return streaming && state != PlaybackState.Stopped;
	}

	/**
	 * True when a track is loaded in the player.
	 */
	public boolean hasTrack()
	{
		return prepared && player != null;
	}

	/**
	 * In milliseconds; -1 when unknown.
	 */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds; -1 when no track is loaded.
	 */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (hasTrack())
			player.seekTo(position);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPrevAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Plays TRACK_INDEX; without one (or with -1) a paused track resumes, else the current track
	 * or startIndex plays. A request for another playlist (PLAYLIST_ID) than the one held waits
	 * while PLAYLIST_LOAD_INTENT has the playlist's manager load it.
	 */
	private void play(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			waitForPlaylist(playlistId, index, loadIntent, intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"), intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
			return;
		}

		if (playlist == null)
			return;

		if (state == PlaybackState.Paused && (index == -1 || (playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem))))
		{
			resume();
			return;
		}

		if (index == -1)
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;

		playIndex(index);
	}

	private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent, String managerPrefix, String title)
	{
		clearPendingRequest();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingLoadIntent = loadIntent;

		if (managerPrefix != null)
		{
			// A manager that fails to load the playlist ends the request.
			pendingErrorReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					clearPendingRequest();
					broadcastError(getString(R.string.error_could_not_play));
				}
			};
			broadcaster.registerReceiver(pendingErrorReceiver, new IntentFilter(managerPrefix + "broadcast.ERROR"));
		}

		if (title != null)
			setNowPlayingText(title);

		send(loadIntent);
	}

	private void clearPendingRequest()
	{
		pendingPlaylistId = null;
		pendingIndex = -1;
		pendingLoadIntent = null;

		if (pendingErrorReceiver != null)
		{
			broadcaster.unregisterReceiver(pendingErrorReceiver);
			pendingErrorReceiver = null;
		}
	}

	private void adopt(Playlist loaded)
	{
		if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
			return;

		int index = pendingIndex;
		clearPendingRequest();
		setPlaylist(loaded);
		playIndex(index != -1 ? index : startIndex);
	}

	private void send(PendingIntent intent)
	{
		try
		{
			if (intent != null)
				intent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			Log.w(TAG, "The playlist load was cancelled", e);
		}
	}

	/**
	 * Loads a track and starts it once prepared.
	 */
	private void playIndex(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			stop();
			return;
		}

		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		releasePlayer();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			setSource(player, currentItem);
		}
		catch (IOException | RuntimeException e)
		{
			Log.w(TAG, "Cannot play " + currentItem.uri, e);
			fail();
			return;
		}

		setNowPlayingText(currentItem.title);
		broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void setSource(MediaPlayer player, AudioItem item) throws IOException
	{
		if (item.isAsset())
		{
			String folder = playlist.folder;

			try (AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri))
			{
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}

			streaming = false;
			return;
		}

		String cached = cachedPath(item);
		streaming = cached == null;
		player.setDataSource(cached != null ? cached : item.uri);
	}

	/**
	 * The downloaded file of a track, or null when the cache has none.
	 */
	static String cachedPath(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE);

		if (cache == null || !cache.isInCache(item.uri))
			return null;

		String path = cache.getPath(item.uri);
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		prepared = true;
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The track ended: the same one plays again when it repeats, the next one otherwise, and
	 * after the last one the playlist stops unless all tracks repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer player)
	{
		if (playlist == null)
		{
			stop();
			return;
		}

		playlist.advance(Playlist.AdvanceReason.AUTOMATIC);

		if (playlist.getCurrentIndex() == -1)
			stop();
		else
			playIndex(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
		fail();
		return true;
	}

	private void fail()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_could_not_play));
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume()
	{
		if (hasTrack())
		{
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop()
	{
		releasePlayer();

		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
	}

	private void next()
	{
		if (playlist != null && playlist.size() > 0)
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playIndex(playlist.getCurrentIndex());
		}
	}

	private void previous()
	{
		if (playlist != null && playlist.size() > 0)
		{
			playlist.previous();
			playIndex(playlist.getCurrentIndex());
		}
	}

	private void releasePlayer()
	{
		prepared = false;

		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		this.state = state;

		if (playlist != null)
			playlist.playbackState = state;

		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcaster.sendBroadcast(intent);

		handler.removeCallbacks(positionTicker);

		if (state == PlaybackState.Playing)
			handler.postDelayed(positionTicker, POSITION_INTERVAL);

		if (state == PlaybackState.Stopped)
			stopForeground(true);
		else
			startForeground(R.id.audio_playback_notification, buildNotification());
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text != null ? text : "";

		Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Tapped, it opens the playing playlist's screen as coming from the notification.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setOnlyAlertOnce(true)
			.setShowWhen(false);

		if (playlist != null && playlist.id != null)
		{
			Intent screen = new Intent().setClassName(this, playlist.id);
			screen.putExtra("fromNotification", true);
			screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		return builder.build();
	}
}
