/*
 * Runs playlist loading, expansion and saving as queued requests on one background worker thread,
 * and reports each outcome through local broadcasts. Callers build start intents, onHandleIntent
 * dispatches on the action, and each path records its progress with setStatus, which keeps an
 * in-memory copy and also persists it so the static query methods can read it without a service
 * instance. A loaded or expanded playlist is kept in a static field that later save and expand
 * requests work on. Cancel requests are caught in onStartCommand on the main thread so they reach
 * work already in progress.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, saves, and expands {@link Playlist}s.
 */
public class Audio46134_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string below begins with this prefix, which getPrefix hands to
	 * other code.
	 */
	private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.";
	private static final String PREFERENCES_NAME = "fr.norvivan.naturesounds.Audio46134.PlaylistManager";
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request and checked by the load and expand paths; nothing in this class
	 * clears it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio46134_PlaylistManager() {
		super("Audio46134_PlaylistManager"); // Used to name worker thread; important only for debugging.
	}
	
	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist; the one-day
	 * default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio46134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist with status FRESH, or null with NOT_FOUND, ERROR_LOADING or
	 * STALE, or null with no new status when the loader reports a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename); // PARSE THE FILE'S DATA
				// On a cancel this returns null without setting a status; the caller then reports
				// CANCELLED_LOADING. On a failure it returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a file stamped 25 hours ago, ageMillis is
					// 90000000 and the result is STALE; a timestamp in the future gives a negative
					// age and is STALE too, and a max age of 0 skips the check.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.getPlaylist(this); // MAKE A PLAYLIST FROM IT
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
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
	 * Reads the persisted status, so any context can ask without a running service; UNKNOWN when
	 * nothing was stored, and a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise the save
	 * runs on this thread and ends in a PLAYLIST_SAVED broadcast, or in ERROR_SAVING and an error
	 * broadcast when save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveOK = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveOK = true;
				setStatus(PlaylistStatus.SAVED);

				// tell the UI the playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!saveOK) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so
	 * getStatus from another thread sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the status before calling; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ACTION_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; a pending or running load and any pending or running
	 * expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel seen here wins over a parsed playlist, which is then dropped and
					// CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					} else {
						Intent unloadedBroadcast = new Intent();
						unloadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						unloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers
						// why nothing was loaded.
						unloadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						unloadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(unloadedBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever LOAD or an earlier EXPAND left in the static field; with none,
				// ERROR_EXPANDING is broadcast with no id.
				Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					// Each ID must name a string-array resource; a missing extra falls back to 0.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist later
					// reports ERROR_SAVING.
					boolean saveFile = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								String[] filenames = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] types = null;
								if (expander != null) {
									filenames = resources.getStringArray(filesResID);
									titles = resources.getStringArray(titlesResID);
									descriptions = resources.getStringArray(descriptionsResID);
									types = resources.getStringArray(typesResID);
									// Metadata not built from the arrays is copied from the
									// original playlist.
									expander.description = originalPlaylist.description;
									expander.version = originalPlaylist.version;
									expander.author = originalPlaylist.author;
									expander.artwork = originalPlaylist.artwork;
									expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original, so a later SAVE or
							// EXPAND uses it.
							currentPlaylist = expandedPlaylist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						if (saveFile) {
							// Runs synchronously on this worker thread, moving the status from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
	 * busy with an earlier request, so the flags reach work in progress; super still queues the
	 * cancel intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
