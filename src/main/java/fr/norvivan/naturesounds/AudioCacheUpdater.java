package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not the current one: marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves it. Answers SAVED or ERROR
 * with the extras it was given. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "fr.norvivan.naturesounds.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ForegroundNotification.start(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result;

		try
		{
			// The registered map is the one in use; otherwise the file holds the cache.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);

			if (map == null)
			{
				try
				{
					map = CacheFiles.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}

			map.setPath(key, path);
			map.setInCache(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			CacheFiles.write(this, filename, map);
			result = "SAVED";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
