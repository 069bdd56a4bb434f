/*
 * Drives AudioCacheService through the screen's context menu and through direct calls, covering
 * download, deletion, cancelling, errors, playing from the cache and reloading after a restart.
 * The fields are set per test instance, so each test gets its own host, screen and service. Each
 * test polls with host.await for results that arrive later. Two reflective helpers read private
 * fields that the checks need.
 */
package fr.norvivan.naturesounds;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading library tracks to the audio cache from a screen's context menu, and playing them
 * from there.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Row index of the track that most tests download, delete, cancel or play.
	 */
	private static final int LIBRARY_TRACK = 2;

	private final AppHost host = new AppHost();
	/**
	 * Field initialisers run in textual order, so the screen and the cache service come from the
	 * host built just above.
	 */
	private final ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
	private final AudioCacheService cache = host.service(AudioCacheService.class);

	@Test
	public void downloadFetchesTheTrackAndDeleteRemovesIt()
	{
		String url = screen.track(LIBRARY_TRACK).uri;
		screen.pickContextEntry(LIBRARY_TRACK, 12);
		host.await("the download", () -> cache.isInCache(url));

		File file = new File(cache.getCachePath(url));
		// Matching the stub file's length shows the whole file was written and not only a part of
		// it.
		assertEquals(new File("stubs/server/media/audio/brook.wav").length(), file.length());
		assertEquals(host.app.getString(R.string.row_downloaded), rowStatus());
		// Once the track is downloaded, the row offers entry 19, which the test picks next to
		// delete the file.
		assertTrue(screen.offers(LIBRARY_TRACK, 19));

		screen.pickContextEntry(LIBRARY_TRACK, 19);
		host.await("the deletion", () -> !file.exists() && !cache.isInCache(url));
		assertEquals("", rowStatus());
		assertTrue(screen.offers(LIBRARY_TRACK, 11));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromTheCache()
	{
		String url = screen.track(LIBRARY_TRACK).uri;
		screen.pickContextEntry(LIBRARY_TRACK, 11);
		screen.awaitPlaying(LIBRARY_TRACK);

		// Not streaming, together with a data source equal to the cache path, shows that the
		// player reads the cached file.
		assertFalse(screen.player().isStreaming());
		assertEquals(DataSource.toDataSource(cache.getCachePath(url)), shadowOf(latestPlayer()).getDataSource());
	}

	@Test
	public void aDownloadedTrackStaysCachedOnAMobileNetwork()
	{
		String url = screen.track(LIBRARY_TRACK).uri;
		screen.pickContextEntry(LIBRARY_TRACK, 12);
		host.await("the download", () -> cache.isInCache(url));

		// Back on the screen, the cache sync runs again, and the playlist is loaded and saved again.
		host.setWifi(false);
		// The listener is registered before the lifecycle cycling so that the save broadcast it
		// causes is not missed.
		List<Intent> saved = host.broadcasts("fr.norvivan.naturesounds.Audio46108.PlaylistManager.broadcast.PLAYLIST_SAVED");
		screen.controller.pause().stop().restart().start().resume();
		// The task field may still be null, so the null check comes before the status is read.
		host.await("the cache sync", () -> cacheSync() != null && cacheSync().getStatus() == android.os.AsyncTask.Status.FINISHED);

		assertTrue(cache.isInCache(url));
		screen.tapRow(LIBRARY_TRACK);
		screen.awaitPlaying(LIBRARY_TRACK);
		assertFalse(screen.player().isStreaming());
		host.await("the playlist saved", () -> !saved.isEmpty());
	}

	@Test
	public void cancelStopsARunningDownloadAndAWaitingOne()
	{
		// The live stream never ends, so its download runs until it is cancelled; the track's
		// download waits behind it.
		String stream = screen.track(3).uri;
		String url = screen.track(LIBRARY_TRACK).uri;
		cache.download(stream, false, false, null);
		host.await("the stream downloading", () -> cache.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING);
		screen.pickContextEntry(LIBRARY_TRACK, 12);
		// While the track's download waits, the row offers entry 13, which the test picks next to
		// cancel it.
		assertTrue(screen.offers(LIBRARY_TRACK, 13));

		screen.pickContextEntry(LIBRARY_TRACK, 13);
		cache.cancelDownload(stream);
		host.await("both cancelled", () -> cache.getCacheItem(stream).state == CacheItem.CacheState.CANCELLED
			&& cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);

		assertFalse(cache.isInCache(url) || cache.isInCache(stream));
		// No partial file may be left for the cancelled track.
		assertFalse(new File(cache.getCachePath(url)).exists());
	}

	@Test
	public void aPageOrAMissingFileEndsInAnErrorWithItsMessage()
	{
		// The listener is registered before enqueuing so that neither error broadcast is missed.
		List<Intent> errors = host.broadcasts("fr.norvivan.naturesounds.AudioCache.broadcast.ERROR");
		String page = "http://localhost:8089/audio/";
		String missing = "http://localhost:8089/audio/missing.wav";

		cache.enqueueDownload(page);
		cache.enqueueDownload(missing);
		// The index checks below assume the errors arrive in the order the downloads were
		// enqueued.
		host.await("both errors", () -> errors.size() == 2);

		// The cache service sends the downloader's message as the error's ERROR_MESSAGE.
		assertTrue(errors.get(0).getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		assertFalse(cache.isInCache(missing));
	}

	@Test
	public void theCacheIsSavedAndLoadedAgainAfterARestart()
	{
		String url = screen.track(LIBRARY_TRACK).uri;
		screen.pickContextEntry(LIBRARY_TRACK, 12);
		host.await("the download", () -> cache.isInCache(url));
		// After the restart, the cache field still points at the old instance, so the later checks
		// use restarted.
		screen.controller.pause().stop().destroy();

		host.restartCacheService();
		AudioCacheService restarted = host.service(AudioCacheService.class);
		ScreenDriver<Audio46108> reopened = ScreenDriver.open(host, Audio46108.class);
		host.await("the cache loaded", () -> restarted.isInCache(url));
		assertTrue(reopened.offers(LIBRARY_TRACK, 19));
	}

	@Test
	public void aDownloadAskedOfflineLeavesNoDownloadNotification()
	{
		// A null active network makes the device look offline.
		shadowOf(host.app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		screen.pickContextEntry(LIBRARY_TRACK, 12);

		// The request must not leave the service in the foreground with a notification.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	private String rowStatus()
	{
		return ((android.widget.TextView) screen.row(LIBRARY_TRACK).findViewById(R.id.row_status)).getText().toString();
	}

	/**
	 * Reads the screen's private cacheTask field by reflection; the value may be null, and the
	 * caller checks for that.
	 */
	private android.os.AsyncTask<?, ?, ?> cacheSync()
	{
		try
		{
			java.lang.reflect.Field task = Audio46108.class.getDeclaredField("cacheTask");
			task.setAccessible(true);
			return (android.os.AsyncTask<?, ?, ?>) task.get(screen.screen);
		}
		catch (ReflectiveOperationException e)
		{
			// Reflection failures become unchecked so the helper can be called from await lambdas.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads AudioService's private player field so that the Robolectric shadow can report the data
	 * source set on the MediaPlayer.
	 */
	private android.media.MediaPlayer latestPlayer()
	{
		try
		{
			java.lang.reflect.Field player = AudioService.class.getDeclaredField("player");
			player.setAccessible(true);
			return (android.media.MediaPlayer) player.get(screen.player());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
