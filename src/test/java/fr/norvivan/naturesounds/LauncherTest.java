/*
 * Checks that the launcher's first list entry is the Audio46108 screen title, that tapping it
 * starts that screen, and that the started screen fills its track list with six rows.
 */
package fr.norvivan.naturesounds;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void tappingAPlaylistOpensItsScreenWithItsTracks()
	{
		AppHost host = new AppHost();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.findViewById(R.id.playlist_screens);

		assertEquals(launcher.getString(R.string.Audio46108_activity_title), list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		// Robolectric only records the started intent, so the test builds the screen from that
		// intent itself.
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio46108.class.getName(), opened.getComponent().getClassName());

		Audio46108 screen = Robolectric.buildActivity(Audio46108.class, opened).setup().get();
		RecyclerView tracks = screen.findViewById(R.id.recycler);
		// The adapter may still be null at first, hence the null check before counting rows.
		host.await("the expanded track list", () -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 6);
	}
}
