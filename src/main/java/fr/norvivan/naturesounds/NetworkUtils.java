package fr.norvivan.naturesounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks of the audio cache.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True on a connected Wi-Fi network.
	 */
	public static boolean isWifi()
	{
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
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
