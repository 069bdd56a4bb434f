/*
 * Starts the Audio46113 playlist manager service directly, with no screen, and asks it to load a
 * playlist file. It then expects a PLAYLIST_NOT_LOADED broadcast whose status extra is NOT_FOUND.
 */
package fr.norvivan.naturesounds;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The playlist managers without a screen are built and answer as the screens' managers do.
 */
@RunWith(RobolectricTestRunner.class)
public class OrphanPlaylistManagersTest
{
	@Test
	public void loadingAMissingFileIsAnsweredWithNotFound()
	{
		AppHost host = new AppHost();
		// The listener exists before the service starts, so an answer that comes early is still
		// caught.
		List<Intent> answers = host.broadcasts("fr.norvivan.naturesounds.Audio46113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

		Intent load = new Intent("fr.norvivan.naturesounds.Audio46113.PlaylistManager.action.LOAD", null, host.app, Audio46113_PlaylistManager.class);
		load.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46113_playlist.json");
		// 86400000 milliseconds is a maximum age of 24 hours.
		load.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		host.app.startService(load);
		host.await("the manager's answer", () -> !answers.isEmpty());

		assertEquals("NOT_FOUND", answers.get(0).getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS"));
	}
}
