package fr.norvivan.naturesounds;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items, keyed by track URL. Maps are saved to and read from files with Java
 * serialization (AudioCacheSaver, AudioCacheLoader); the listeners are not saved.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Told when the map has deleted a file it no longer points to: the key of its track and the
	 * file's path.
	 */
	public interface MapListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/** A map with no items, standing for no map at all. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public transient MapListener mapListener;
	public transient StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	public boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * The item of a key, or the empty item when the map has none.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean isInCache(String key)
	{
		return getItem(key).keepInCache;
	}

	public void setInCache(String key, boolean inCache)
	{
		item(key).keepInCache = inCache;
	}

	/**
	 * The file of a track, found by its URL, or the file of that name in the cache directory.
	 * Empty when neither is known.
	 */
	public String getPath(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;

		if (item != null && item.path != null)
			return item.path;

		if (key != null && key.length() > 0 && !key.contains("/"))
			return new File(getDirectory(), key).getPath();

		return "";
	}

	/**
	 * Points a track at a new file; a different file it pointed at before is deleted.
	 */
	public void setPath(String key, String path)
	{
		CacheItem item = item(key);
		String oldPath = item.path;

		item.path = path;
		item.fileName = new File(path).getName();

		if (oldPath != null && !oldPath.equals(path))
		{
			File oldFile = new File(oldPath);

			if (oldFile.exists())
			{
				boolean deleted = oldFile.delete();

				if (mapListener != null)
					mapListener.onFileDeleted(key, oldPath, deleted);
			}
		}
	}

	/**
	 * The directory of the downloaded files.
	 */
	public String getDirectory()
	{
		return new File(SoundsApplication.getContext().getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * A file in the cache directory for a URL: its last path segment, made unique by the URL's
	 * hash.
	 */
	public String generatePath(String url)
	{
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
	}

	public CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	/**
	 * Every change is told to the status listener.
	 */
	public void setStatus(String key, CacheItem.CacheState state)
	{
		item(key).state = state;

		if (statusListener != null)
			statusListener.onStatusChanged(key, state);
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	/**
	 * Takes the other map's items, which replace this map's items of the same URL.
	 */
	public void merge(AudioCacheMap other)
	{
		items.putAll(other.items);
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);

		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}
}
