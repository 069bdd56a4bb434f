package fr.norvivan.naturesounds;

/**
 * How the audio player gets its tracks.
 */
public enum PlayerType
{
	/** Tracks are played as they arrive, from the assets, the cache or the network. */
	STREAM
}
