/*
 * Drives AudioService from the Audio46108 screen's buttons, menu and row taps and checks the
 * player state along with the views that follow it. The tests cover transport controls and
 * seeking, the three repeat modes, shuffle and its saved preference, and the playback
 * notification. Each test gets a fresh AppHost through the instance field and waits wherever a
 * change arrives later.
 */
package fr.norvivan.naturesounds;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a playlist through AudioService, from the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final AppHost host = new AppHost();

	@Test
	public void controlsDriveThePlayerAndTheScreenFollows()
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		screen.tapRow(0);
		screen.awaitPlaying(0);

		screen.tap(R.id.pause);
		assertTrue(screen.player().isPaused());
		// After pausing, the play button is the visible one; the next check shows the reverse
		// after playing.
		assertEquals(View.VISIBLE, screen.screen.findViewById(R.id.play).getVisibility());

		screen.tap(R.id.play);
		assertTrue(screen.player().isPlaying());
		assertEquals(View.VISIBLE, screen.screen.findViewById(R.id.pause).getVisibility());

		screen.tap(R.id.next);
		screen.awaitPlaying(1);
		assertEquals("Forest", screen.text(R.id.track_title));

		screen.tap(R.id.prev);
		screen.awaitPlaying(0);

		screen.player().seekTo(65_000);
		// Advancing by the position interval lets one position update reach the seek bar and the
		// time label.
		host.advance(AudioService.POSITION_INTERVAL);
		SeekBar seekBar = screen.screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 65_000);
		// 65,000 ms is 1:05; the pattern accepts up to 1:09 in case playback has moved on a few
		// seconds.
		assertTrue(screen.text(R.id.time_current).matches("1:0[5-9]"));

		screen.pickMenu(R.id.stop);
		assertTrue(screen.player().isStopped());
		assertEquals("0:00", screen.text(R.id.time_current));
	}

	@Test
	public void repeatOneRestartsTheTrackAndRepeatAllWrapsToTheFirst()
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		int last = screen.trackCount() - 1;

		// Starting from the initial mode, taps on the repeat indicator give ONE_TRACK, then
		// ALL_TRACKS, then OFF.
		screen.tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
		screen.tapRow(1);
		screen.awaitPlaying(1);
		// Advancing by the track length lets the track end, so the repeat mode decides what plays
		// next; with ONE_TRACK that is row 1 again.
		host.advance(AppHost.TRACK_LENGTH);
		screen.awaitPlaying(1);

		screen.tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
		screen.tapRow(last);
		screen.awaitPlaying(last);
		host.advance(AppHost.TRACK_LENGTH);
		// With ALL_TRACKS, the end of the last row wraps playback to row 0.
		screen.awaitPlaying(0);

		screen.tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, screen.player().getRepeatMode());
		screen.tapRow(last);
		screen.awaitPlaying(last);
		host.advance(AppHost.TRACK_LENGTH);
		host.await("the end of the playlist", () -> screen.player().isStopped());
	}

	@Test
	public void shuffleChangesTheOrderOfThePlaylistAndIsKept()
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		List<String> before = titles(screen);
		// Starting out equal to before makes the loop run at least once.
		List<String> after = before;

		// A shuffle can give the same order by chance; a few tries cannot.
		for (int i = 0; i < 5 && after.equals(before); i++)
		{
			// Turning shuffle off and then on again reshuffles on each try.
			screen.pickMenu(R.id.shuffle_mode_off);
			screen.pickMenu(R.id.shuffle_mode_on);
			after = titles(screen);
		}

		assertNotEquals(before, after);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
		// The shuffle mode is also saved under PLAYLIST_MODE in the shared preferences.
		assertEquals("SHUFFLE", host.app.getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		screen.tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());
	}

	@Test
	public void theNotificationOpensThePlayingScreen()
	{
		ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);
		screen.tapRow(1);
		screen.awaitPlaying(1);

		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.audio_playback_notification);
		assertEquals("Forest", shadowOf(notification).getContentTitle());

		// The notification's content intent must open the Audio46108 screen and mark it as coming
		// from the notification.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio46108.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	/**
	 * Collects the row titles in display order, so two calls can compare the order before and
	 * after shuffling.
	 */
	private static List<String> titles(ScreenDriver<?> screen)
	{
		List<String> titles = new ArrayList<>();

		for (int i = 0; i < screen.trackCount(); i++)
			titles.add(screen.track(i).title);

		return titles;
	}
}
