/*
 * onCreate reads every activity declared in the app's manifest, except this one, and fills two
 * parallel lists: class names and label titles. The title list feeds the ListView's adapter. A tap
 * at a position starts the class name stored at the same position. The overrides answer fixed
 * values to the AndromoActivity base.
 */
package fr.norvivan.naturesounds;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the playlist screens declared in the manifest by their titles and
 * opens the one tapped.
 */
public class MainActivity extends AndromoActivity
{
	private final List<String> screens = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		List<String> titles = new ArrayList<>();

		try
		{
			ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;

			for (ActivityInfo activity : activities)
			{
				// Skipping its own class name keeps the start screen out of its own list.
				if (!activity.name.equals(getClass().getName()))
				{
					// The name and title are added together, so a list position indexes both lists
					// alike.
					screens.add(activity.name);
					titles.add(getString(activity.labelRes));
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}

		ListView list = (ListView) findViewById(R.id.playlist_screens);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// setClassName with this context names an activity in this app's own package.
				startActivity(new Intent().setClassName(MainActivity.this, screens.get(position)));
			}
		});
	}

	@Override
	protected void setContentView()
	{
		// This layout must contain the playlist_screens list that onCreate looks up.
		setContentView(R.layout.main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Main";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
