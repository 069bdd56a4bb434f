/*
 * Runs playlist work on a background worker: load intents read a playlist file, expand intents
 * rebuild the shared playlist from resource string arrays, and save intents write the shared
 * playlist to a file. Each step records its progress as a status name in private shared
 * preferences, so other components can poll it through the static readStatus, isLoading,
 * isExpanding and isSaving helpers. Results go out as local broadcasts, and a successful load or
 * expand also replaces the static shared playlist that expand and save read from. A cancel intent
 * is acted on in onStartCommand as soon as it arrives, so it can reach the loader or expander that
 * onHandleIntent is running.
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

public class Audio46140_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46140.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The preference file name is the prefix without its trailing dot; readStatus builds the same
	 * name inline, so the two must stay in step.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * Used only when a load intent has no max-age extra: 86,400,000 ms is 24 hours.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; the error and not-loaded broadcasts send its name
	 * to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it,
	 * and save writes it out.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio46140_PlaylistManager()
	{
		super("Audio46140_PlaylistManager");
	}
	
	/**
	 * Builds the intent a caller passes to startService; the ACTION_LOAD branch of onHandleIntent
	 * consumes it.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio46140_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//zero means no age checking, so always load from disk
		return i;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader held in the loader field so a cancel can reach
	 * it, and returns the playlist only when it is fresh; every other outcome returns null with
	 * any reason left in status.
	 */
	private Playlist load(String fileName, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed read returns null. A failed read is stored as ERROR_LOADING,
				// and a cancelled one is reported as CANCELLED_LOADING by the caller.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Age is measured from before the read: with a limit of 86,400,000, a file stamped
				// 25 hours earlier gives 90,000,000 and is STALE, and a timestamp in the future
				// gives a negative age, also STALE; a limit of zero or less skips the check.
				long age = start - loader.timestamp;
				if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
				{
					//too old			
					setStatus(PlaylistStatus.STALE);
				}
				else
				{	
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent broadcasts
					// it.
					AudioService.onPlaylistLoaded(result);
				}
				
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist pl)
	{
		sharedPlaylist = pl;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status, which may have been written by an earlier service instance;
	 * UNKNOWN is returned when no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putString("STATUS", stat.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The receiver gets the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intentErr = new Intent();
		intentErr.setAction(BROADCAST_ERROR);
		intentErr.addCategory(Intent.CATEGORY_DEFAULT);
		intentErr.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intentErr.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intentErr.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentErr);
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException; only a completed write reports SAVED. The loader
	 * field is replaced by one wrapping pl.
	 */
	private void save(Playlist pl, String filename)
	{
		if ((pl != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intentSaved = new Intent();
				intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentSaved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentSaved);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so destroying the service mid-save does not mark
		// it cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always passes 0, so its loads skip the age check; a missing
				// extra falls back to 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
				else
				{
			        Playlist loaded = load(filename, maxAge);
	                // A playlist already read is dropped if a cancel arrived meanwhile; the
	                // service flag, the loader, or an expander from an earlier expand intent being
	                // cancelled each lead to CANCELLED_LOADING.
	                if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())))
	                {
			            if (loaded != null)
			            {
			                	// This also makes the loaded playlist the shared one.
			                	broadcastPlaylistLoaded(loaded, filename);
			            }
		            	else
		            	{
		            		//either expired or an error occurred
		            		Intent intentNotLoaded = new Intent();
		            		intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
		            		// apart.
		            		intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
		            		intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
		            		broadcastManager.sendBroadcast(intentNotLoaded);
		            	}
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the shared playlist; without one there is nothing to expand
				// and ERROR_EXPANDING is reported.
				Playlist base = Audio46140_PlaylistManager.getSharedPlaylist();
				if (base == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String strPlaylistId = base != null ? base.id : null;
				Playlist result = null;
				// Each resource id defaults to 0 when its extra is absent.
				int rFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int rTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int rDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int rTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches save, which then reports ERROR_SAVING.
				boolean writeAfter = ("".equals(saveAsFileName) ? false :  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, strPlaylistId);
					return;
				}
				else
				{
					if (base != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							//build the playlist from the resource arrays
							this.expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (this.expander != null)
							{
								String[] paths = res.getStringArray(rFiles);
								String[] titles = res.getStringArray(rTitles);
								String[] desc = res.getStringArray(rDescs);
								String[] types = res.getStringArray(rTypes);
								expander.description = base.description;
								expander.language = base.language;
								expander.categories = base.categories;
								expander.version = base.version;
								result = expander.expand(paths, titles, desc, types).build();
							}
						}
					}
				}
				// Checked before result, so a cancelled expansion reports CANCELLED_EXPANDING even
				// if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, strPlaylistId);
				}
				else if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives base, the playlist as it was before expansion, while
					// result becomes the shared playlist.
					AudioService.onPlaylistExpanded(base);
					if (result != null)
					{
						//send out a new playlist
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast goes out, so receivers that call
						// getSharedPlaylist see the expanded playlist.
						sharedPlaylist = result;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(intentExpanded);
					}
					if (writeAfter)
					{
						// Runs on this worker thread after the expanded broadcast, moving status
						// on to SAVING and then SAVED or ERROR_SAVING.
						save(result, saveAsFileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, strPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
					setStatus(PlaylistStatus.SAVING);
					// With no shared playlist or no filename, save reports ERROR_SAVING.
					save(Audio46140_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for every startService call before the intent is queued; a cancel
	 * flags the service, marks the loader cancelled, cancels the expander and stops the service,
	 * and the cancel intent itself is still queued, where onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null)
        {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		if (loader != null)
        		{
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (expander != null)
        		{
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * A null result sends nothing; otherwise the playlist becomes the shared one before receivers
	 * are told its id and filename.
	 */
	private void broadcastPlaylistLoaded(Playlist result, String filename)
	{
		if (result != null)
		{
		    //broadcast its availability
			Intent intentLoaded = new Intent();
			intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
			intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    		sharedPlaylist = result;
			intentLoaded.putExtra(EXTRA_FILENAME, filename);
			intentLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intentLoaded);
		}
	}
}
