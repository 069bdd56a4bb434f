/*
 * Tests drive the Audio46108 screen and its playlist manager service against the playlist file
 * saved in the app's private files. Each test either opens the screen through ScreenDriver or
 * starts the manager with an intent, then waits through host.await for a playlist status, a file
 * timestamp, a track title or a broadcast. Tests that edit the saved file first wait for the
 * screen's own save through whenSaved. Only then do they rename the first track and redate the
 * file with rewriteFile, so that a title of "Renamed" proves a later open loaded the file rather
 * than expanding the playlist again.
 */
package fr.norvivan.naturesounds;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A screen's playlist goes through its manager: loaded from the saved file while it is fresh,
 * else expanded from the resources (fetching the playlist file the resources name) and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Name of the saved playlist in the app's private files; the tests read, rewrite and overwrite
	 * it directly, bypassing the manager.
	 */
	private static final String FILE = "Audio46108_playlist.json";

	/**
	 * JUnit makes a new instance for each test, so every test works with its own host.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void aFirstOpenExpandsTheLibraryPlaylistAndSavesIt()
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);

		// A full expansion gives six tracks, and position 4 holds an entry with a localhost URI,
		// which comes from the fetched playlist file.
		assertEquals(6, screen.trackCount());
		assertEquals("Evening Crickets", screen.track(4).title);
		assertEquals("http://localhost:8089/audio/crickets.wav", screen.track(4).uri);
		// Saving can finish after the list is shown, so the test waits for both the SAVED status
		// and the file on disk.
		host.await("the saved playlist", () -> status() == PlaylistStatus.SAVED && file().exists());
	}

	@Test
	public void aSecondOpenLoadsTheSavedPlaylist() throws Exception
	{
		ScreenDriver<Audio46108> first = ScreenDriver.open(host, Audio46108.class);
		host.await("the saved playlist", () -> status() == PlaylistStatus.SAVED);
		// Pausing, stopping and destroying the screen makes it save again; waiting for that save
		// keeps it from overwriting the rewrite that follows.
		whenSaved(() -> first.controller.pause().stop().destroy());
		// Dated 60 000 ms, one minute, in the past.
		rewriteFile(System.currentTimeMillis() - 60_000L);

		// Only the edited file holds "Renamed", so seeing it shows that the second open loaded the
		// file instead of expanding again.
		assertEquals("Renamed", ScreenDriver.open(host, Audio46108.class).track(0).title);
	}

	@Test
	public void aSavedPlaylistOlderThanTheMaximumAgeIsStale() throws Exception
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		host.await("the saved playlist", () -> status() == PlaylistStatus.SAVED);
		whenSaved(() -> screen.controller.pause().stop().destroy());
		// 25 × 3 600 000 = 90 000 000 ms, 25 hours old, which is past the 86 400 000 ms (24 hour)
		// maximum age given to the manager below.
		rewriteFile(System.currentTimeMillis() - 25 * 3_600_000L);

		// The manager is started directly, not through the screen, so that its answer broadcast
		// can be read.
		List<Intent> answers = managerAnswers(new Intent("fr.norvivan.naturesounds.Audio46108.PlaylistManager.action.LOAD", null, host.app, Audio46108_PlaylistManager.class)
			.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", FILE)
			.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86_400_000L));

		assertEquals("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
		assertEquals("STALE", answers.get(0).getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception
	{
		ScreenDriver<Audio46108> first = ScreenDriver.open(host, Audio46108.class);
		host.await("the saved playlist", () -> status() == PlaylistStatus.SAVED);
		whenSaved(() -> first.controller.pause().stop().destroy());
		// Dated now, so the reopened screen loads this edited file.
		rewriteFile(System.currentTimeMillis());
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		assertEquals("Renamed", screen.track(0).title);

		screen.pickMenu(R.id.refresh);
		// Refresh discards the loaded list and expands from the resources, whose first track is
		// "Rain"; the test waits because the expansion is not immediate.
		host.await("the playlist expanded again", () -> "Rain".equals(screen.track(0).title));
	}

	@Test
	public void aPlaylistFileThatCannotBeReadIsExpandedAgain() throws Exception
	{
		// MODE_PRIVATE replaces the saved file with text that is not JSON.
		try (FileOutputStream output = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			output.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}

		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		// The unreadable file still leads to the full six-track expansion.
		assertEquals(6, screen.trackCount());
		// savedAt returns -1 while the junk is there, so a positive value means a valid playlist
		// has been saved over it.
		host.await("the playlist saved again", () -> savedAt() > 0);
	}

	@Test
	public void aFileThatIsNotAPlaylistIsReportedAsALoadError() throws Exception
	{
		try (FileOutputStream output = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			output.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}

		// This load intent names only the file, so no maximum age applies and the parse failure is
		// what gets reported.
		List<Intent> answers = managerAnswers(Audio46108_PlaylistManager.createLoadIntent(host.app, FILE));

		assertEquals("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
		// A file that cannot be parsed gives ERROR_LOADING, where an old but valid file gives
		// STALE.
		assertEquals("ERROR_LOADING", answers.get(0).getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void aLibraryPlaylistThatCannotBeFetchedIsLeftOut()
	{
		AppHost.stopServer();
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);

		// Even when the fetch fails, the expansion completes and is saved.
		host.await("the expanded playlist", () -> status() == PlaylistStatus.SAVED);
		// Without the fetched playlist the list has 4 tracks instead of 6, and the live stream at
		// position 3 is the last one.
		assertEquals(4, screen.trackCount());
		assertEquals("Nature Radio", screen.track(3).title);
	}

	@Test
	public void theContextMenuOffersWhatATracksStateAllows()
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		// Tapping row 1 starts it playing, so both a playing row and idle rows can be checked.
		screen.tapRow(1);
		screen.awaitPlaying(1);

		// An asset that is not playing: info, sounds, share and play; nothing to download.
		assertTrue(screen.offers(0, 6) && screen.offers(0, 1) && screen.offers(0, 4) && screen.offers(0, 14));
		assertFalse(screen.offers(0, 11) || screen.offers(0, 16));
		// The playing track can be paused, stopped and restarted, not played.
		assertTrue(screen.offers(1, 16) && screen.offers(1, 17) && screen.offers(1, 18));
		assertFalse(screen.offers(1, 14));
		// A library track can be downloaded, or downloaded and played.
		assertTrue(screen.offers(2, 11) && screen.offers(2, 12));
		assertFalse(screen.offers(2, 19));
		// A live stream cannot be downloaded.
		assertFalse(screen.offers(3, 11) || screen.offers(3, 12));
	}

	/**
	 * Runs the action, which makes the screen save its playlist, and waits until the file is
	 * written.
	 */
	private void whenSaved(Runnable action) throws Exception
	{
		// Going from -1 (no file yet) to a real timestamp also counts as a change.
		long before = savedAt();
		action.run();
		host.await("the playlist saved again", () -> savedAt() != before);
	}

	private long savedAt()
	{
		try
		{
			// Any failure, such as a missing file, text that is not JSON or no "timestamp" key,
			// ends in the catch and gives -1.
			return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Starts the manager with the intent and collects what it broadcasts.
	 */
	private List<Intent> managerAnswers(Intent intent)
	{
		String prefix = "fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.";
		// The list collects all three answer actions and is set up before startService, so an
		// answer sent right away is not missed.
		List<Intent> answers = host.broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");
		host.app.startService(intent);
		// Returns once the first answer arrives; callers check answers.get(0).
		host.await("the manager's answer", () -> !answers.isEmpty());
		return answers;
	}

	private PlaylistStatus status()
	{
		return Audio46108_PlaylistManager.readStatus(host.app);
	}

	private File file()
	{
		// This resolves to the same file that openFileOutput(FILE, ...) writes.
		return host.app.getFileStreamPath(FILE);
	}

	/**
	 * Renames the saved playlist's first track and dates the file.
	 */
	private void rewriteFile(long timestamp) throws Exception
	{
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
		// Renaming the first track marks the file, so a later load can be told apart from a fresh
		// expansion.
		json.getJSONArray("tracks").getJSONObject(0).put("title", "Renamed");
		json.put("timestamp", timestamp);

		// MODE_PRIVATE replaces the whole file with the edited JSON.
		try (FileOutputStream output = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			output.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
