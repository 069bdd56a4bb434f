/*
 * Runs playlist load, expand and save jobs as an IntentService. onHandleIntent handles one intent
 * at a time on a worker thread, while onStartCommand sees each intent first on the main thread, so
 * a cancel can flag the running loader or expander. Each job moves a PlaylistStatus through
 * setStatus, which also stores it in shared preferences so the static is… helpers can read it from
 * any ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id or
 * status. The static currentPlaylist holds the playlist that expand and save work on.
 */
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
import fr.norvivan.naturesounds.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46108_PlaylistManager extends IntentService {

	// actions
	private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46108.PlaylistManager.";
	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category too, since filter matching requires each intent category to appear in the filter.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras
	private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The four resource-id extras are read only by the ACTION_EXPAND branch.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// preferences
	private static final String PREF_PREFIX = "fr.norvivan.naturesounds.Audio46108.PlaylistManager";
	/**
	 * Key, inside the preference file named PREF_PREFIX, under which setStatus stores the status
	 * name.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance: a loaded or expanded playlist stored here is
	 * the input to later EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio46108_PlaylistManager() {
		super("Audio46108_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age; an intent lacking this extra gets the
	 * 24-hour default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio46108_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader read it without cancel or failure and it is young
	 * enough. Every other outcome returns null with status left at STALE, ERROR_LOADING or
	 * NOT_FOUND, which onHandleIntent reports in a NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// now is captured before load runs and compared with the timestamp the loader
				// holds afterwards.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example with the 24-hour default of 86,400,000 ms: a timestamp 7,200,000 ms
					// before now is FRESH, one 90,000,000 ms old is STALE, and a timestamp after
					// now (negative age) is STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last persisted by setStatus in any instance. With no stored key it
	 * returns UNKNOWN; a stored name matching no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it. A null playlist, a null or empty
	 * filename, or an IOException all end at ERROR_SAVING with an error broadcast; success sets
	 * SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// fall through and report error
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus afterwards sees the new
	 * name.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so callers set the failure status before calling this;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding. All three helpers read the persisted status, so a value left by
	 * an earlier run keeps answering until another setStatus replaces it.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled here; a loader or expander still pending or
		// running is flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = LoadState.CANCELLED;
			}
		}

		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				// An absent or empty filename skips loading and ends at ERROR_LOADING below.
				if (null != filename && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// A cancel from onStartCommand may land during the load; any cancel flag wins
					// over the result, so CANCELLED_LOADING is reported even if a playlist was
					// read.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (null != newPlaylist) {
						if (null != newPlaylist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist for EXPAND and SAVE.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a setCurrentPlaylist call during expansion
				// does not change the source.
				final Playlist source = currentPlaylist;
				String playlistId = null;

				if (null != source) {
					playlistId = source.id;
					// Ids default to 0 when absent, and getStringArray rejects 0 with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check, so save can be true;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist expandedPlaylist;

					// A cancel received before this intent began ends the expansion before
					// anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (null != source) {
						final Resources resources = getResources();
						if (null != resources) {
							expander = new PlaylistExpander(source.id, source.name);
							if (null != expander) {
								final String[] files = (null != resources) ? resources.getStringArray(filesResId) : null;
								final String[] titles = (null != resources) ? resources.getStringArray(titlesResId) : null;
								final String[] descriptions = (null != resources) ? resources
										.getStringArray(descriptionsResId) : null;
								final String[] trackTypes = (null != resources) ? resources.getStringArray(trackTypesResId)
										: null;

								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.category = source.category;
								expander.language = source.language;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancel can arrive while expand or build runs. It is checked before the
					// result is published.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}

					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						if (null != expandedPlaylist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the optional
							// save, so a later SAVE intent also writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Runs on the same worker thread right after the EXPANDED broadcast,
							// moving status to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// at ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Handled here on the main thread before the intent is queued, so a cancel takes
			// effect while onHandleIntent is still busy; the CANCEL intent still goes to super and
			// later reaches onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// After the stop request, onDestroy also cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
