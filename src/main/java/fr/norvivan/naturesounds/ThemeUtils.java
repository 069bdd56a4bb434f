package fr.norvivan.naturesounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours from themes, for tinting the player controls.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource a theme attribute points at, or 0 when it is not set.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context under a theme or theme overlay.
	 */
	public static Context loadTheme(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context themed)
	{
		return color(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/**
	 * The theme's secondary text colour, or the fallback.
	 */
	public static int getInactiveColor(Context themed, int fallback)
	{
		return color(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour of a theme attribute, black when it is not set.
	 */
	public static int resolveColor(Context context, int attr)
	{
		return color(context, attr, 0xff000000);
	}

	private static int color(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});

		try
		{
			return values.getColor(0, fallback);
		}
		finally
		{
			values.recycle();
		}
	}
}
