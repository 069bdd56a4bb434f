package fr.norvivan.naturesounds;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Works a playlist screen as a user does: opens it, taps rows, long-presses them for their
 * context menu and picks an entry, taps controls and menu items.
 */
final class ScreenDriver<T extends Activity>
{
	final AppHost host;
	final ActivityController<T> controller;
	T screen;

	private ScreenDriver(AppHost host, ActivityController<T> controller)
	{
		this.host = host;
		this.controller = controller;
		this.screen = controller.setup().get();
	}

	/**
	 * Opens the screen as the launcher does and waits until it lists its tracks.
	 */
	static <T extends Activity> ScreenDriver<T> open(AppHost host, Class<T> screenClass)
	{
		ScreenDriver<T> driver = new ScreenDriver<>(host, Robolectric.buildActivity(screenClass, new Intent(host.app, screenClass)));
		host.await("the track list of " + screenClass.getSimpleName(), () -> driver.trackCount() > 0);
		return driver;
	}

	RecyclerView tracks()
	{
		return screen.findViewById(R.id.recycler);
	}

	int trackCount()
	{
		RecyclerView.Adapter adapter = tracks().getAdapter();
		return adapter != null ? adapter.getItemCount() : 0;
	}

	AudioItem track(int position)
	{
		return ((PlaylistAdapter) tracks().getAdapter()).getItem(position);
	}

	/**
	 * The row of a position, laid out if needed.
	 */
	View row(int position)
	{
		RecyclerView list = tracks();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	void tapRow(int position)
	{
		row(position).performClick();
		host.pump();
	}

	/**
	 * The entries the row's context menu offers.
	 */
	List<MenuItem> contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		View row = row(position);
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		List<MenuItem> items = new ArrayList<>();

		for (int i = 0; i < menu.size(); i++)
			items.add(menu.getItem(i));

		return items;
	}

	/**
	 * Picks the entry of the group from the row's context menu; fails when it is not offered.
	 */
	void pickContextEntry(int position, int group)
	{
		for (MenuItem item : contextMenu(position))
		{
			if (item.getGroupId() == group)
			{
				screen.onContextItemSelected(item);
				host.pump();
				return;
			}
		}

		throw new AssertionError("No entry of group " + group + " for track " + position);
	}

	boolean offers(int position, int group)
	{
		for (MenuItem item : contextMenu(position))
			if (item.getGroupId() == group)
				return true;

		return false;
	}

	void tap(int viewId)
	{
		screen.findViewById(viewId).performClick();
		host.pump();
	}

	void pickMenu(int itemId)
	{
		shadowOf(screen).clickMenuItem(itemId);
		host.pump();
	}

	String text(int viewId)
	{
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	AudioService player()
	{
		return host.service(AudioService.class);
	}

	/**
	 * Waits until the player plays the track at the position of this screen's list.
	 */
	void awaitPlaying(int position)
	{
		host.await("track " + position + " playing", () -> player().isPlaying()
			&& AudioItem.areSame(player().getCurrentItem(), track(position)));
	}

	/**
	 * Destroys the screen and makes it again from its saved state, as a rotation does.
	 */
	void rotate()
	{
		controller.recreate();
		screen = controller.get();
		host.pump();
	}
}
