/*
 * Handles requests one at a time on the IntentService worker thread, keeping file reads off the
 * main thread; results reach listeners only by local broadcast.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file, registers the map with AudioCacheService under the file's name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "fr.norvivan.naturesounds.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "fr.norvivan.naturesounds.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;

		try
		{
			// Registration happens only after the whole file reads, so a failed read leaves the
			// registration unchanged.
			AudioCacheService.registerCacheMap(filename, CacheFiles.read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException extends IOException and is caught first, so a missing file is
			// told apart from an unreadable one.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is only echoed, defaulting to false, for the receiver to act on.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
