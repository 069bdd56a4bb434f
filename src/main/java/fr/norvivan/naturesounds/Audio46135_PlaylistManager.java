/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent action. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can read
 * progress from any context without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status. A loaded or expanded playlist is kept in a
 * static field that a later EXPAND or SAVE starts from, so a LOAD or setCurrentPlaylist must
 * supply one first. A CANCEL intent is handled on the main thread in onStartCommand, which flags
 * the running loader or expander.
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

public class Audio46135_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written by updateStatus; broadcastError reads it for the STATUS
     * extra, so updateStatus must be called before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; EXPAND and SAVE start from whatever is stored here.
     */
    private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag this object
	 * while the worker thread uses it; it is replaced on every load and every save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by each EXPAND and kept afterwards; volatile for the same cross-thread cancel as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent on the main thread and polled by the worker thread before and after a
	 * job's main step.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio46135_PlaylistManager() {
		super("Audio46135_PlaylistManager");
	}

	// Builds an intent that loads the playlist stored in the given file.
	static Intent createLoadIntent(Context packageContext, String srcFilename) {
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.LOAD", null, packageContext, Audio46135_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", srcFilename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of
		// any age is accepted; the one-day default in onHandleIntent applies only when this extra
		// is absent.
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the file is missing, stale, unreadable or the read was
	 * cancelled; for every null case except a quiet cancel the reason is stored as the status,
	 * which onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus savedStatus = null;
			try {
				// Taken before the read, so the time the read itself takes does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: timestamp 1,000, now 90,000,000 and the one-day limit 86,400,000
					// give age 89,999,000, over the limit, so STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						savedStatus = PlaylistStatus.STALE;
					}
					else {
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it and sends PLAYLIST_LOADED.
						ret = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else if (!loader.isCancelled()) {
					savedStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException notFoundEx) {
				savedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				savedStatus = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled read that throws nothing leaves the status as it was.
			if (savedStatus != null) {
				updateStatus(savedStatus);
			}
		}
		return ret;
	}

	/**
	 * Returns UNKNOWN if no status has been saved yet; valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("fr.norvivan.naturesounds.Audio46135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(statusStr);
			}
		}
		return ret;
	}
	public static String getActionPrefix() {
		return "fr.norvivan.naturesounds.Audio46135.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and reports by broadcast: PLAYLIST_SAVED
	 * with the filename on success, otherwise status ERROR_SAVING and an ERROR broadcast. A null
	 * playlist, a null or empty filename, or an IOException all end as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader, so a later CANCEL or onDestroy acts on this save
			// object.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// SAVED is committed before the broadcast so a receiver calling readStatus already sees
		// it.
		if (saved) {
			updateStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);

		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns readStatus from any context sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("fr.norvivan.naturesounds.Audio46135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or id are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without the service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every outcome is broadcast through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not flagged cancelled; an
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed before any check so isLoadingOrExpanding reports true at
				// once.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING and an ERROR broadcast, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is NOT_FOUND, STALE or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// Reached for a null or empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist playlist = null;
					// Callers must send all four array ids; one left at 0 makes getStringArray
					// throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test, since "".equals(null) is false, so
					// with the flag set savePlaylist runs and ends in ERROR_SAVING; filename ""
					// gives false whatever the flag.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point stops the job before any arrays are
					// read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								// Can now expand playlist...
								playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked again after expanding, since a CANCEL can flag the expander while it
					// runs.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist, so a following SAVE writes the
							// expanded one.
							Audio46135_PlaylistManager.currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
						// savePlaylist moves the status from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING, sending its own broadcast after PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist: the error carries neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist ends as ERROR_SAVING inside savePlaylist.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret;
		if (intent != null && "fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		ret = super.onStartCommand(intent, flags, startId);
		return ret;
	}

}
