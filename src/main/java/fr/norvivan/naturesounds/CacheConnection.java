package fr.norvivan.naturesounds;

import android.app.PendingIntent;

/**
 * What a screen bound to AudioCacheService can ask of the audio cache. Tracks are keyed by URL.
 */
public interface CacheConnection
{
	void setStatus(String url, CacheItem.CacheState state);

	void setProgress(String url, int progress);

	void setCurrentFile(String filename);

	void loadIfNotMissing(String filename);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean enqueueDownload(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCached(String key);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isInCache(String key);

	String getCachePath(String key);

	void setKeepInCache(String key, boolean keep);
}
