/*
 * Tests open the track info dialog from the Audio46108 screen's context menu and check which
 * fields it fills or hides. For a bundled sound, metadata is registered with Robolectric's
 * retriever against rain.wav's asset descriptor before the dialog is opened. For the live stream,
 * the dialog shows the server's status, or only the playlist title once the server is stopped.
 */
package fr.norvivan.naturesounds;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Track info from a screen's context menu: the tags of a bundled sound, the status of the live
 * stream's server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh host and a newly opened
	 * screen.
	 */
	private final AppHost host = new AppHost();
	private final ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);

	@After
	public void resetDataSources()
	{
		// Resets the descriptor transform and the registered metadata so they do not carry over
		// into the next test.
		DataSource.reset();
	}

	@Test
	public void aBundledSoundShowsItsTags() throws Exception
	{
		// Robolectric's retriever reads no files: it is given the tags rain.wav holds.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);

		try (AssetFileDescriptor rain = host.app.getAssets().openFd("sounds/rain.wav"))
		{
			// Because of the transform, this source is keyed by rain.wav's offset, so the same
			// asset opened again maps to the same key and its tags.
			DataSource source = DataSource.toDataSource(rain.getFileDescriptor(), rain.getStartOffset(), rain.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain on Leaves");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nature Sounds");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Sounds");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		}

		Dialog info = trackInfo(0);

		// The title shown is the track's playlist title "Rain", not the "Rain on Leaves" title
		// tag; artist, album and year come from the tags.
		assertEquals("Rain", text(info, R.id.title_text));
		assertEquals("Nature Sounds", text(info, R.id.artist_text));
		assertEquals("Bundled Sounds", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("Rain, bundled with the app.", text(info, R.id.description_text));
		// The server status line is hidden for a track that is not a stream.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void theLiveStreamShowsItsServersStatus()
	{
		Dialog info = trackInfo(3);

		assertTrue(text(info, R.id.title_text).endsWith("Endless Stream (Live)"));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(host.app.getString(R.string.metadata_status_online)));
		// The status must include the bitrate formatted for 128 kbps.
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_bitrate, 128)));
		// The stream has no artist, so that row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aStreamWhoseStatusCannotBeHadShowsItsTitleAlone()
	{
		AppHost.stopServer();
		Dialog info = trackInfo(3);

		// With the server stopped, the title falls back to the playlist's "Nature Radio", with no
		// status line, while the description is still shown.
		assertEquals("Nature Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A live nature sounds stream.", text(info, R.id.description_text));
	}

	/**
	 * Picks track info for the track and waits for the info dialog.
	 */
	private Dialog trackInfo(int position)
	{
		screen.pickContextEntry(position, 6);
		// The dialog may appear only after a delay, and checking for title_text makes sure it is
		// the info dialog rather than some other dialog.
		host.await("the track info dialog", () -> ShadowDialog.getLatestDialog() != null
			&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		// Reads a text field of the dialog by its view id.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
