package fr.norvivan.naturesounds;

/**
 * Told of every change of a track's cache state.
 */
public interface StatusListener
{
	void onStatusChanged(String filename, CacheItem.CacheState state);
}
