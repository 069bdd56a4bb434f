/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers readStatus, isLoading,
 * isExpanding and isSaving can report progress to other components without holding the service. A
 * successful load or expand replaces the static currentPlaylist, which later expand and save
 * requests read, so a load or setCurrentPlaylist must come before them. Cancel requests are caught
 * in onStartCommand on the main thread, where they mark the running loader or expander cancelled;
 * the worker checks those marks once the load or expand returns.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46147_PlaylistManager extends IntentService {
	
	/**
	 * PKG is both the action prefix and the shared-preferences file name; extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String PKG = "fr.norvivan.naturesounds.Audio46147.PlaylistManager";
	private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.PlaylistManager.extra.";
	
	/**
	 * PKG is a compile-time constant, so getActionPrefix already sees its value while these static
	 * fields are initialised.
	 */
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_MANAGER = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREF_FILE = PKG;
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, the max age a load intent gets when it carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long oneDayInMilliSecs = 1000L * 60L * 60L * 24L;
	
	/**
	 * Volatile because the worker thread assigns storage and expander while onStartCommand and
	 * onDestroy, on the main thread, read them to cancel; each load or save replaces storage.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so each later load or expand handled by
	 * this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the value setStatus writes to preferences; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; load and expand successes and
	 * setCurrentPlaylist set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio46147_PlaylistManager() {
		super("Audio46147_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio46147_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the header read is cancelled or fails, when the file is stale or missing,
	 * or on an I/O error. A header failure sets ERROR_LOADING. Example:
	 * maxAge 86,400,000 and a file written two hours ago gives age 7,200,000, so the playlist is
	 * fresh.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field before load starts so a cancel arriving meanwhile can mark this
		// loader.
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return null;
		try {
			Playlist playlist = null;
			// Taken before the read, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long lastModifiedMillis = storage.timestamp;
			long ageMillis = now - lastModifiedMillis;
			// A max age of 0 or less skips the age test; a negative age, from a timestamp later
			// than now, counts as stale when a positive max age is set.
			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the new playlist before the caller broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, 0);
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			String statusStr = pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PKG + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in storage lets onDestroy see it, though onDestroy leaves it
			// running while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) return;
			try {
				storage.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// success turns true only once save returns, so an IOException also ends here with
		// ERROR_SAVING.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new state once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_FILE, 0);
		if (pref != null) {
			SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null) {
				prefEdit.putString(PREF_KEY_STATUS, status.name());
				prefEdit.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so each caller sets the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving; an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless the status is SAVING, so a save
		// in progress is not cut off; an active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before the extras are read so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDayInMilliSecs);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// Each id defaults to 0, which is not a valid resource, so all four extras
					// must be set or getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A null filename passes this test, so a save may be requested with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// Marks a cancel already broadcast so the checks below don't send a second
					// one.
					boolean cancelReported = false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						cancelReported = true;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata the expander's constructor doesn't take is copied from
								// the old playlist so the result keeps it.
								expander.description = oldPlaylist.description;
								expander.language = oldPlaylist.language;
								expander.category = oldPlaylist.category;
								expander.version = oldPlaylist.version;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelReported) {
						// The cancel has already been broadcast.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; null leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Do nothing, this is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * loader or expander while the worker is still busy; the cancel intent still goes to super and
	 * is then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
