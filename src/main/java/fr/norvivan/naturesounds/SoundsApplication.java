package fr.norvivan.naturesounds;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils'
 * static checks, the cache map's directory, the playlist expander of the playlist managers).
 */
public class SoundsApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext()
	{
		return context;
	}
}
