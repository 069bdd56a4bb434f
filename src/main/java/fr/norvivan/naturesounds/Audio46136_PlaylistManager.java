/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL intent actions. Each job moves a status through
 * setStatus, which keeps it in a volatile field and in shared preferences, so the static is*
 * helpers can query progress from other components without binding. Results go out as local
 * broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
 * The static currentPlaylist links the jobs: a successful load or expand stores it, and EXPAND and
 * SAVE work on it, so one of those must run, or setCurrentPlaylist be called, first.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager is responsible for loading, expanding and saving Playlists.
 */
public class Audio46136_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by the worker, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the job the worker is running;
	 * savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives each service instance and is shared with other components through the
	 * static accessors below.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Local broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio46136_PlaylistManager() {
		super(Audio46136_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Every action string in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "fr.norvivan.naturesounds.Audio46136.PlaylistManager.";
	}

	/**
	 * Gets the PlayListStatus information saved in preferences.
	 * @param contextWrapper the context wrapper.
	 * @return the PlayListStatus retrieved from shared preferences.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// With no preferences or no stored key the result stays UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusString;
		SharedPreferences sp = contextWrapper.getSharedPreferences("fr.norvivan.naturesounds.Audio46136.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * These helpers read the stored status, not the instance field, so they work from any
	 * component with a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Builds the intent that asks this service to load a Playlist XML file given its filename.
	 * After loading a PLAYLIST_LOADED broadcast message is sent
	 * @param context the current context.
	 * @param filename the name of the file playlist.
	 * @return an intent with the filename and the LOAD action.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// Explicit component, so the intent starts this service rather than being matched by
		// filters.
		Intent openIntent = new Intent("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.LOAD", null, context, Audio46136_PlaylistManager.class);
		openIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check
		long maxAge = 0L;
		// A missing extra would instead default to one day in onHandleIntent.
		openIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return openIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service may receive a null intent; it is passed on unchanged.
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, so a queued CANCEL would only be seen after the running job ends. The
			// intent is still passed to super, which queues it, and onHandleIntent then ignores
			// it.
			if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.LOAD".equals(action)) {
				// Load a Playlist
				setStatus(PlaylistStatus.LOADING);
				// Set before the filename check so even an empty request leaves a status other
				// than the previous one.
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Catches cancellation both before the load started, through the flag, and
					// during it, through the loader's state; loadPlaylist leaves the status at
					// LOADING in that case, so it is replaced here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						}
					}
					else {
						// The status sent is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot switch
				// playlists midway.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;

					// Callers must supply all four string-array resource ids; the four arrays are
					// passed together to the expander.
					int filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsName = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
					// A null name does not block saving here; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !("".equals(saveAsName))
							&& intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistId, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] types = resources.getStringArray(typesResId);
								// Copies the playlist-level metadata so the expanded playlist
								// keeps it.
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// True when CANCEL arrived while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							// broadcastExpanded replaces currentPlaylist with the expanded one, so
							// a later SAVE stores the expanded version.
							broadcastExpanded(newPlaylist);
						}
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, saveAsName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or empty name ends as
				// ERROR_SAVING with an ERROR broadcast.
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);
			} else if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist from a XML file and returns it as a Playlist object.
	 * @param filename the filename of the XML Playlist file.
	 * @param maxAgeMillisecs the maximum age of the file for the Playlist to be loaded; 0 or less disables the check.
	 * @return the loaded Playlist object. If any problem occurs the returned object will be null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned before load starts so a CANCEL arriving meanwhile can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so load time does not count toward the file's age. Example
				// with the one-day default of 86,400,000 ms: a file stamped 2 hours earlier gives
				// diff 7,200,000, which passes (FRESH); one stamped 25 hours earlier gives
				// 90,000,000 and is STALE; a timestamp in the future makes diff negative and also
				// STALE.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = currentTimeMillis - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String savedFilename) {
		if (playlist == null || (savedFilename == null || "".equals(savedFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist for writing; onDestroy does not mark it cancelled
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, savedFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(savedFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savedFilename, null);
			}
		}
	}

	/**
	 * Sets the current status and stores its name in the shared preferences.
	 *
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("fr.norvivan.naturesounds.Audio46136.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a reader calling getStoredStatus right after
				// sees the new value.
				ed.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a successful load reaches here, so currentPlaylist changes only on success.
			currentPlaylist = playlist;
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 *  It sends broadcast message with action PLAYLIST_NOT_LOADED
	 *  carrying the current status name as STATUS and the filename as extra data.
	 * @param filename the filename of the Playlist which should have been loaded
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 *  It sends broadcast message with action PLAYLIST_SAVED
	 *  carrying the filename as extra data.
	 * @param filename the filename of the Playlist which has been saved
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status always travels with the error, so receivers can separate cancellation from
		// failure; filename and id are added only when known.
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		}
		if (playListId != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
