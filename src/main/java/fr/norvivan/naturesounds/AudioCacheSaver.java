package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and answers SAVED, CANCELLED (no
 * such map) or ERROR with FILENAME. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "fr.norvivan.naturesounds.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;

		if (map == null)
			result = "CANCELLED";
		else
		{
			try
			{
				CacheFiles.write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
