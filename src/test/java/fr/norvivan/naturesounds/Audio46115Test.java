/*
 * Opens the Audio46115 screen, checks the first row's title, taps row 1, waits until it plays, and
 * then checks the track title and total time shown on the screen.
 */
package fr.norvivan.naturesounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio46115Test
{
	@Test
	public void listsItsTracksAndPlaysATappedOne()
	{
		AppHost host = new AppHost();
		ScreenDriver<Audio46115> screen = ScreenDriver.open(host, Audio46115.class);

		assertEquals("Wind", screen.track(0).title);
		screen.tapRow(1);
		screen.awaitPlaying(1);

		assertEquals("Thunder", screen.text(R.id.track_title));
		assertEquals("1:30", screen.text(R.id.time_total));
	}
}
