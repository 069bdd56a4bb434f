package fr.norvivan.naturesounds;

import java.io.Serializable;

/**
 * What the audio cache knows of one track, keyed by the track's URL in an AudioCacheMap.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** The name of the downloaded file in the cache directory. */
	public String fileName;
	/** True while the downloaded file is in the cache and may be played from there. */
	public boolean keepInCache;

	/** Where the download is or will be stored. */
	String path;
	/** The playback position saved for the track, in milliseconds. */
	int progress;

	/**
	 * An item that knows nothing, for a track the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
