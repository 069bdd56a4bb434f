/*
 * Opens the Audio46108 screen through AppHost and ScreenDriver and checks that tapping row 1 plays
 * it and fills in its title and total time. It then checks that the playing track and an open
 * track info dialog both survive a rotation.
 */
package fr.norvivan.naturesounds;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio46108Test
{
	@Test
	public void listsItsTracksAndPlaysATappedOne()
	{
		AppHost host = new AppHost();
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);

		assertEquals("Rain", screen.track(0).title);
		screen.tapRow(1);
		screen.awaitPlaying(1);

		assertEquals("Forest", screen.text(R.id.track_title));
		assertEquals("1:30", screen.text(R.id.time_total));
	}

	@Test
	public void keepsItsStateAcrossRotation()
	{
		AppHost host = new AppHost();
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		screen.tapRow(1);
		screen.awaitPlaying(1);
		screen.pickContextEntry(3, 6);
		// The dialog appears asynchronously, so the test polls for it and for its title view
		// before rotating.
		host.await("the track info dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

		screen.rotate();

		host.await("the track list again", () -> screen.trackCount() == 6);
		screen.awaitPlaying(1);
		assertEquals("Forest", screen.text(R.id.track_title));
		// After the rotation the latest dialog must still be showing and still describe row 3.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Nature Radio"));
	}
}
