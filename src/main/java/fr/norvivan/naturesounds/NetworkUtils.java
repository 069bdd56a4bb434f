package fr.norvivan.naturesounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network and storage checks of the audio cache.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when the storage of the audio cache, the app's own files, can be read.
	 */
	public static boolean isStorageAvailable()
	{
		return SoundsApplication.getContext().getFilesDir().isDirectory();
	}

	/**
	 * True when a network is connected, so downloads can run.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	private static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) SoundsApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
