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
 * A service that loads, expands and saves playlists on a background thread
 * and reports the results via local broadcasts.
 */
public class Audio46133_PlaylistManager extends IntentService {
	
	/* A String prefix for the intent actions and broadcasts this service is concerned with */ 
	private static String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46133.PlaylistManager."; //$NON-NLS-1$
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* Actions handled by this service */
	
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The max age is 0 here, so the file's age is never checked. An intent without this extra
		// gets the one-day default in onHandleIntent instead.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio46133_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// Use 0 to indicate that we don't care how old the file is that gets loaded
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	private static final String ACTION_LOAD = 
		ACTION_PREFIX.concat("action.LOAD"); //$NON-NLS-1$

	private static final String ACTION_EXPAND = 
		ACTION_PREFIX.concat("action.EXPAND"); //$NON-NLS-1$
	
	private static final String ACTION_SAVE = 
		ACTION_PREFIX.concat("action.SAVE"); //$NON-NLS-1$

	private static final String ACTION_CANCEL = 
		ACTION_PREFIX.concat("action.CANCEL"); //$NON-NLS-1$

	/* Actions broadcast by this service */

	static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$

	private static final String BROADCAST_ERROR =
		ACTION_PREFIX.concat("broadcast.ERROR"); //$NON-NLS-1$

	/* Extras */

	/** 
	 * The file a Playlist object is loaded from or saved to.
	 */
	static final String EXTRA_FILENAME = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

	/**
	 * The maximum age of the saved Playlist object (in milliseconds) beyond which this service
	 * will not deserialize it, but instead will broadcast that the playlist was not loaded.
	 * Use 0 to indicate that we don't care how old the file is that gets loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/**
	 * The id of the Playlist a broadcast refers to. 
	 */
	private static final String EXTRA_PLAYLIST_ID = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	/** 
	 * The array resource id of the String array which specifies the files of the tracks
	 * to be expanded
	 */
	private static final String EXTRA_FILES_RES_ID = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	/**
	 * The array resource id of the String array which specifies titles of the tracks
	 * to be expanded
	 */
	private static final String EXTRA_TITLES_RES_ID = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	/**
	 * The array resource id of the String array which specifies descriptions of the tracks
	 * to be expanded
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 * The array resource id of the String array which specifies types of the tracks
	 * to be expanded
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	
	/**
	 * Whether to persist the expanded Playlist to a named file on the device
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * The Status code that is broadcast for certain types of messages
	 */
	private static final String EXTRA_STATUS =  
		"fr.norvivan.naturesounds.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/* More fields */
	 
	// The last Playlist object loaded or expanded
	private static Playlist currentPlaylist;

	// A PlaylistExpander used to expand the tracks (files) in a Playlist; we keep a reference to this 
	// so that we can cancel the expansion if we receive a cancel request
	private volatile Playlist.PlaylistExpander expander;

	// A PlaylistLoader for a Playlist; we keep a reference to this so that we can cancel the loading if we receive a cancel request
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * This is written on the worker thread and read in onDestroy on the main thread, hence
	 * volatile. setStatus also persists it so readStatus can see it without this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This is set in onStartCommand on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;
	
    /**
     * Creates the service that will handle ACTION_LOAD, ACTION_CANCEL and other intents.
     * The name is used for the worker thread.
     */
    public Audio46133_PlaylistManager() {
        super("Audio46133_PlaylistManager"); //$NON-NLS-1$
    }

	/**
	 * @return the currently loaded Playlist; null if none has been loaded 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A missing STATUS key gives UNKNOWN. A stored name that no longer matches a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException, so renaming constants breaks values
	 * already saved.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		/* 
		 * This MUST be kept in sync with setStatus(); the status is stored in a
		 * SharedPreferences file so that it can be read with only a ContextWrapper,
		 * without a running Audio46133_PlaylistManager instance.
		 */
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
				"fr.norvivan.naturesounds.Audio46133.PlaylistManager", //$NON-NLS-1$
				MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains("STATUS")) { //$NON-NLS-1$
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return whether the background thread is loading or expanding 
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// These checks read the persisted status, so they report the last status written, even
		// after the service has stopped.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return whether the background thread is saving or expanding 
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return whether the background thread is expanding 
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and every send happens in onHandleIntent,
        // which runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Don't cancel the loader if we're saving
		if (status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
        super.onDestroy();
    }

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param filename the file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Now broadcast the playlist saved intent, with the filename as an extra
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				// This return skips the error path below. Only an IOException from save reaches
				// it.
				return;
			}
			catch (IOException x) {
				x.printStackTrace();
			}
		}
		// If we reach here, there was nothing to save or the save failed, so broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING); 
        broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		/*
		 * WARN! This MUST be kept in sync with readStatus(ContextWrapper)
		 */
		final SharedPreferences prefs = 
			this.getSharedPreferences("fr.norvivan.naturesounds.Audio46133.PlaylistManager", //$NON-NLS-1$
			MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()); //$NON-NLS-1$
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS takes the current status, so callers must call setStatus before broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reads a Playlist from the file; if the file timestamp is older than
	 * {@code maxAgeMillis}, sets the status to STALE and returns null; sets NOT_FOUND
	 * if the file does not exist and ERROR_LOADING for any other IOException.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment loading starts, not from when it ends.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed after load, this returns null. A failure
				// without cancellation sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long age = now - loader.timestamp;
				// When maxAgeMillis is 0, any age is accepted. A negative age, meaning a timestamp
				// in the future, counts as stale. Example: with a max of 86400000 and a file
				// written 25 hours earlier, the age is 90000000, which is over the max, so the
				// status is STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before currentPlaylist changes and before the
					// loaded broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(final FileNotFoundException x) {
				// No file; this is normal and harmless
				setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException x) {
				x.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets cancel
		// reach the running loader or expander at once instead of waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Process the new Intent on a background thread: ACTION_LOAD,
	 * ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
            	
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancelled loader counts here. CANCELLED_LOADING is reported even if a playlist
				// was read.
				if (this.cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// broadcast playlist loaded broadcast
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can call
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else {
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status distinguishes STALE, NOT_FOUND and ERROR_LOADING for receivers.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expand the current Playlist using the track resource arrays named in the intent
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		boolean success = false;
            		Playlist expandedPlaylist = null;
            		// The id is captured now, so the error broadcasts below can name the playlist.
            		final String playlistId = playlist.id;

					// A missing extra yields 0, which is not a valid resource id. getStringArray
					// then throws Resources.NotFoundException, so all four ids are required.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						"".equals(filename) ? false : //$NON-NLS-1$ 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

		       				if (expander != null) {
		   						final String[] resourceFileNames = resources.getStringArray(filesResId);
		   						final String[] resourceTitles = resources.getStringArray(titlesResId);
		   						final String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
		   						final String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);
		   						// Copy the other metadata from the loaded Playlist
		   						expander.imageUrl = playlist.imageUrl;
		   						expander.type = playlist.type;
		   						expander.description = playlist.description;
		   						expander.tracks = playlist.tracks;
		 
		   						expandedPlaylist = expander.expand(resourceFileNames, resourceTitles,
		   							resourceDescriptions, resourceTrackTypes).build();
		   					}
						}
					}

	            	// Definitely don't proceed if a cancellation happened 
	            	if (this.expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	            	}

	            	// A null expandedPlaylist covers a null Resources, a null expander and a
	            	// failed build.
	            	success = expandedPlaylist != null;
	            	if (success) {
		        		setStatus(PlaylistStatus.EXPANDED);
						// This is called with the playlist as loaded. currentPlaylist switches to
						// the expanded one only below.
						AudioService.onPlaylistExpanded(playlist);
	            		if (expandedPlaylist != null) {
							// broadcast playlist expanded broadcast
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers see
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
							if (saveAfterExpanding) {
								// Saving runs after the expanded broadcast, so receivers get
								// EXPANDED first, then SAVED or an error.
								savePlaylist(expandedPlaylist, filename);
							}
	            		}
	            	}
	        		else {
						// the expanded playlist was not created, so broadcast error
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		// No playlist was loaded, so the error carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist sets SAVING again. It is set here so the status changes before the
		    	// filename is read.
		    	setStatus(PlaylistStatus.SAVING);
		    	final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

}
