/*
 * Tests pick context and menu entries on an Audio46108 screen and check the effects the platform
 * records. These are system default sounds, the write-settings dialog, permission requests, share
 * intents and the blinking current time. Each test first sets the app-op, permission and storage
 * state through Robolectric shadows. It then acts through ScreenDriver and waits with host.await
 * where the effect comes later.
 */
package fr.norvivan.naturesounds;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as a system sound, and sharing tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest
{
	private final AppHost host = new AppHost();
	/**
	 * The screen is opened when the field is set, before each test body, so the permission state
	 * the tests set applies when an entry is picked, not while the screen opens.
	 */
	private final ScreenDriver<Audio46108> screen = ScreenDriver.open(host, Audio46108.class);

	private void allowWritingSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED refuses the WRITE_SETTINGS app-op for this app's uid and package;
		// MODE_ALLOWED grants it.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
			allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void aBundledSoundBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWritingSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		byte[] sound;

		try (InputStream asset = host.app.getAssets().open("sounds/rain.wav"))
		{
			// The asset's available() length is used as its size, and the test expects one read to
			// fill the buffer.
			sound = new byte[asset.available()];
			asset.read(sound);
		}

		// Groups and types are paired by index: group 1 sets the ringtone, 2 the notification
		// sound and 3 the alarm.
		int[] groups = {1, 2, 3};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

		for (int i = 0; i < groups.length; i++)
		{
			int type = types[i];
			screen.pickContextEntry(0, groups[i]);
			// The default URI is only set after the copy is done, so the test waits for it before
			// reading.
			host.await("the default sound of type " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);

			try (InputStream copy = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)))
			{
				byte[] copied = new byte[sound.length];
				// The copy must hold exactly the asset's bytes: the read fills the whole buffer,
				// and the contents match byte for byte.
				assertEquals(sound.length, copy.read(copied));
				assertArrayEquals(sound, copied);
			}
		}
	}

	@Test
	public void withoutTheSettingsPermissionTheUserIsAskedForIt()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWritingSettings(false);
		screen.pickContextEntry(0, 1);

		AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
		// With the app-op refused, picking the ringtone entry shows a dialog with the permission
		// request message instead of setting the sound.
		assertEquals(host.app.getString(R.string.write_settings_permission_request), ((TextView) request.findViewById(android.R.id.message)).getText().toString());
		request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();

		Intent settings = shadowOf(screen.screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The positive button opens the system page that manages write settings, pointed at this
		// package.
		assertEquals(Uri.parse("package:fr.norvivan.naturesounds"), settings.getData());
	}

	@Test
	public void withoutTheStoragePermissionTheScreenRequestsIt()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWritingSettings(true);
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.pickContextEntry(0, 2);

		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.screen).getLastRequestedPermission().requestedPermissions[0]);
		// Storage is denied while settings are allowed, so picking the notification entry requests
		// WRITE_EXTERNAL_STORAGE with request code 2.
		assertEquals(2, shadowOf(screen.screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void aLiveStreamCannotBeASound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWritingSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.pickContextEntry(3, 1);

		// Row 3 is the live stream; the toast names the ringtone type, and the default ringtone
		// stays unset.
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharingATrackSendsTextThatNamesIt()
	{
		screen.pickContextEntry(2, 4);
		Intent share = shadowOf(screen.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A shared library track's text holds its title and URL.
		assertEquals(host.app.getString(R.string.listening_to, "Brook http://localhost:8089/audio/brook.wav"), share.getStringExtra(Intent.EXTRA_TEXT));

		screen.tapRow(1);
		screen.awaitPlaying(1);
		screen.pickMenu(R.id.share);
		share = shadowOf(screen.screen).getNextStartedActivity();
		// Sharing from the menu uses the playing track, whose text here is its title alone.
		assertEquals(host.app.getString(R.string.listening_to, "Forest"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theCurrentTimeBlinksWhilePlayingAndStopsWhenPaused()
	{
		screen.tapRow(0);
		screen.awaitPlaying(0);
		View time = screen.screen.findViewById(R.id.time_current);

		int visibility = time.getVisibility();
		// One blink period flips the current time's visibility while a track plays.
		host.advance(BlinkTimer.PERIOD);
		assertTrue(time.getVisibility() != visibility);

		screen.tap(R.id.pause);
		visibility = time.getVisibility();
		// Three periods is an odd count, so a blink still running would leave the visibility
		// flipped; an unchanged value shows it stopped on pause.
		host.advance(3 * BlinkTimer.PERIOD);
		assertEquals(visibility, time.getVisibility());
	}
}
