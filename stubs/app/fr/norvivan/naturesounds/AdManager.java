package fr.norvivan.naturesounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads. The screens
 * hand it their ad area when they are created and ask it to refresh when they come back.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Would load an ad into the layout; the stand-in leaves the layout empty.
	 */
	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * Would refresh the shown ads; the stand-in has none.
	 */
	public static void refresh()
	{
	}
}
