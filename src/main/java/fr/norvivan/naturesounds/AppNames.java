package fr.norvivan.naturesounds;

import android.content.Context;

/**
 * The app's name, for share texts about nothing in particular.
 */
public final class AppNames
{
	private AppNames()
	{
	}

	/**
	 * The resource of the app's label.
	 */
	public static int getIndex(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label of a resource from getIndex.
	 */
	public static String getName(Context context, int key)
	{
		return context.getString(key);
	}
}
