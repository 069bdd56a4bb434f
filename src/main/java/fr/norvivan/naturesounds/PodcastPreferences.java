package fr.norvivan.naturesounds;

import android.content.Context;

/**
 * The player preferences of the playlist screens.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The app has one way of playing, so the player type is always STREAM.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
