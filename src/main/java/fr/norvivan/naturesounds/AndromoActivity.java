package fr.norvivan.naturesounds;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout and its toolbar (the support action
 * bar), offers Up navigation to the parent screen, and calls the screen's hooks once it is
 * created: the toolbar colours, then the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** How long after creation the ads are loaded again, in milliseconds. */
	static final long AD_LOAD_DELAY = 1000;

	/**
	 * Tells whether the app runs under a theme, by the name of the screen's theme.
	 */
	static class ThemeChecker
	{
		/**
		 * True when the screen's theme (or the app's) has the name in its resource name, e.g.
		 * "material" for AppTheme.Material.
		 */
		public boolean hasTheme(Activity activity, String name)
		{
			try
			{
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}
	}

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the screen colours its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens that Up leads to; the first one is used. */
	public abstract String[] getParentClassNamesArray();

	/** True for a screen opened from a menu action of another screen. */
	protected abstract boolean isDetailActivity();

	/** True when Up navigation is offered. */
	protected abstract boolean isParentReachable();

	/** True when the toolbar shows. */
	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar toolbar = getSupportActionBar();

		if (toolbar != null)
		{
			if (isToolbarEnabled())
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				toolbar.hide();
		}

		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	/**
	 * The screen's own creation is over: its controls take the toolbar's colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Called some time after creation, when ads may be loaded; the screens attach theirs.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Gives the screen the toolbar's background colour and its text colour, -1 standing for
	 * none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	/**
	 * The screens' menus end here once inflated.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			String[] parents = getParentClassNamesArray();

			if (parents != null && parents.length > 0)
			{
				Intent intent = new Intent().setClassName(this, parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
