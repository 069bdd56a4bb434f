package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import fr.norvivan.naturesounds.Playlist.PlaylistExpander;
import fr.norvivan.naturesounds.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46150_PlaylistManager extends IntentService
{
	/**
	 * This prefix also names the SharedPreferences file holding the status and is returned by
	 * getActionPrefix, so changing it affects both.
	 */
	private static final String INTENT_ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46150.PlaylistManager";

	private static final String INTENT_ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + ".action.LOAD";
	private static final String INTENT_ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + ".action.SAVE";
	private static final String INTENT_ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + ".action.EXPAND";
	private static final String INTENT_ACTION_CANCEL_PLAYLIST = INTENT_ACTION_PREFIX + ".action.CANCEL";

	// Broadcast actions that we can used to respond to several events (all the other broadcast actions take
	// the prefix "INTENT_ACTION_BROADCAST_PREFIX" into account):
	// - BROADCAST_ACTION_ERROR: an operation on the playlist failed or was cancelled
	// - BROADCAST_ACTION_PLAYLIST_SAVED: the playlist's data have been saved
	// - BROADCAST_ACTION_PLAYLIST_LOADED: the playlist's data have been read from a file
	// - BROADCAST_ACTION_PLAYLIST_NOT_LOADED: the playlist's data could not have been read from a file
	// - BROADCAST_ACTION_PLAYLIST_EXPANDED: the current playlist has been expanded

	private static final String INTENT_ACTION_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + ".broadcast";

	private static final String BROADCAST_ACTION_ERROR = INTENT_ACTION_BROADCAST_PREFIX + ".ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = INTENT_ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = INTENT_ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	// Extras use a prefix of their own (without "Audio46150"):
	private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.PlaylistManager";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/** The current playlist, shared among the various instances of this class. */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes the status, while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio46150_PlaylistManager()
	{
		super("Audio46150_PlaylistManager");
	}

	/**
	 * Creates an intent corresponding to the loading of a playlist from the given file.
	 * The maximum allowed delay since the file creation is set to 0, i.e. no age check is done.
	 *
	 * @param context - The application context.
	 * @param filename - The name of the file that contains the saved playlist data.
	 * @return An intent corresponding to the loading of a playlist, which can be passed to startService.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context, Audio46150_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Must be a long, since it is read with getLongExtra. 0 means no age check.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Helper method for loading a playlist.
	 *
	 * @param filename - The name of the file to load from.
	 * @param maxAgeMillisecs - Used to check if the resource file is too old (no check if not positive).
	 * @return The loaded playlist, or null if it could not have been loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				long loadingStartMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// The age is measured from the start of loading back to the loader's
					// timestamp. For example, with a limit of 86400000 (24 h), a file stamped 2 h
					// earlier has an age of 7200000 and is accepted. A timestamp later than the
					// start gives a negative age and is rejected unless the limit is not positive.
					long ageMillisecs = loadingStartMillisecs - playlistLoader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
					{
						result = playlistLoader.getPlaylist(this);

						// FRESH is set only when the file is accepted. A cancelled load that throws
						// nothing leaves the status as LOADING.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
			}

			catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
		}

		return (result);
	}

	/**
	 * Checks/reads the status of the service in read-only mode.
	 *
	 * @param contextWrapper - A ContextWrapper (e.g. an Activity) that should own the returned status.
	 * @return The status of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The status is kept in preferences so an activity can read it without binding to the
		// service. The "STATUS" key must match setStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			// valueOf needs a PlaylistStatus constant name, which is what setStatus stores.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (result);
	}

	/**
	 * A prefix to apply to intent actions.
	 *
	 * @return The "static" prefix (to apply to XML filters, for instance).
	 */
	public static String getActionPrefix()
	{
		// The trailing dot lets callers append an action suffix directly.
		return (INTENT_ACTION_PREFIX + ".");
	}

	/**
	 * Sets the current playlist for this service.
	 *
	 * @param playlist - The playlist to use as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Helper method for saving a playlist.
	 *
	 * @param playlist - The playlist that contains the playlist data to save.
	 * @param filename - The name of the file used to save the playlist data.
	 * @return Nothing. The result is sent to the listeners by using broadcasts.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename and a missing playlist are rejected before any loader is
		// created, with the filename echoed in the error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Let's notify the listeners that the playlist data have been saved:
			Intent bIntent = new Intent();
			bIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(bIntent);

			return;
		}
		catch (IOException e) {e.printStackTrace();}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates and saves the status of this service.
	 *
	 * @param newStatus - The new status to be set.
	 * @return Nothing.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if ((preferences != null) && ((editor = preferences.edit()) != null))
		{
			editor.putString("STATUS", newStatus.name());
			// commit() writes synchronously, so the new status is stored before any broadcast that
			// follows, and a receiver calling readStatus sees it.
			editor.commit();
		}
	}

	/**
	 * Broadcasts a playlist error with the given status and parameters.
	 *
	 * @param filename (Optional) The name of the file used to save/load the playlist data.
	 * @param playlistId (Optional) The ID of the playlist that could not have been loaded/saved.
	 * @return Nothing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_ACTION_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Let's include the name of the current status as an extra:
		bIntent.putExtra(EXTRA_STATUS, status.name());

		// Finally, let's add the parameters used while the error occurred:
		if (filename != null) bIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(bIntent);
	}

	/**
	 * Exposes the current playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * Checks whether this service is currently expanding a playlist 
	 * @param contextWrapper - A ContextWrapper (e.g. an Activity that should own the returned status.
	 * @return True is the status of this service is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether this service is currently loading the current playlist.
	 * 
	 * @param contextWrapper - A ContextWrapper (e.g. an Activity that should own the returned status.
	 * @return True is the status of this service is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether this service is currently saving the current playlist.
	 * 
	 * @param contextWrapper - A ContextWrapper (e.g. an Activity that should own the returned status.
	 * @return True is the status of this service is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Let's immediately interrupt playlist's expanding or loading:
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			// Early cancelling, upon the service being stopped:
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Nothing to do without an intent.
		if (intent == null) return;

		final String action = intent.getAction();

		if (INTENT_ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default (86400000 ms) applies only when the extra is absent.
			// createLoadIntent always passes 0, which disables the age check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename != null) && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If cancellation was asked for, let's broadcast a corresponding message and return:
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						// Let's notify the listeners that the playlist data has been loaded:
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the loaded one.
						currentPlaylist = playlist;
						bIntent.putExtra(EXTRA_FILENAME, filename);
						bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bIntent);
					}
				}
				else
				{
					// Let's notify the listeners that the playlist data could not have been loaded:
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(EXTRA_STATUS, status.name());
					bIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bIntent);
				}

				return;
			}

			// Reached only when the filename extra is null or empty.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}

		else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Which playlist to expand?
			Playlist currentPlaylist = Audio46150_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null; // The playlist, once expanded.

			if (currentPlaylist != null)
			{
				final String currentPlaylistId = currentPlaylist.id;

				// Parameters used by the expandation steps:
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); // (Optional)
				// Only an empty filename disables saving here. A null filename with the flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean persist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Once a cancel has reached this instance, the flag stays set, so every later
				// expansion on it ends as CANCELLED_EXPANDING.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					// Let's expand the track list of the playlist data and notify the listeners:
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Let's keep the last saved parameters if the playlist was loaded:
							PlaylistExpander expander = playlistExpander;
							expander.playbackState = currentPlaylist.playbackState;
							expander.options = currentPlaylist.options;
							expander.settings = currentPlaylist.settings;
							expander.mode = currentPlaylist.mode;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If cancellation was asked for, let's broadcast a corresponding message and return:
				if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The current playlist has been expanded:
					AudioService.onPlaylistExpanded(currentPlaylist);

					if (expandedPlaylist != null)
					{
						// Let's notify the listeners that the track list has been expanded:
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the shared playlist is swapped before the broadcast
						// goes out.
						Audio46150_PlaylistManager.currentPlaylist = expandedPlaylist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(bIntent);
					}

					// Let's finally save the expanded playlist:
					if (persist) savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}

				return;
			}

			// Reached when no playlist has been loaded or set yet.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}

		else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}

		else if (INTENT_ACTION_CANCEL_PLAYLIST.equals(action))
		{
			// Cancelling is handled by onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread when the intent arrives, while onHandleIntent
		// runs queued intents one at a time on a worker thread. A cancel request is therefore
		// acted on here, so it reaches the job that is already running instead of waiting behind
		// it.
		if ((intent != null) && INTENT_ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return(super.onStartCommand(intent, flags, startId));
	}
}
