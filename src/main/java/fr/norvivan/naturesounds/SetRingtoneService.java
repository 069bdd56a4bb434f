/*
 * An IntentService that turns a track into a system sound. onHandleIntent reads the track, its
 * asset folder and the sound type from the intent. It calls save, which copies the track's bytes
 * from the assets, the cache file or the URL into a new media store entry. It then makes that
 * entry the default for the type and answers with one local broadcast. On Android 10 and later the
 * entry is created first, with IS_PENDING set, and written through the content resolver; before
 * that the file is written to the public folder and then inserted.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's types): copies it (from the assets, the audio cache or its URL) into the media
 * store, in the shared sounds folder of that type, and makes the copy the default. Answers
 * RINGTONE_SET or ERROR (ERROR_MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "fr.norvivan.naturesounds.SetRingtoneService.";
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra makes the track the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent answer;

		try
		{
			Uri sound = save(item, folder, type);
			// Runs only after save has returned an entry, so a failed copy never changes the
			// current default.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);

			answer = new Intent(PREFIX + "RINGTONE_SET");
			answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
			answer.putExtra(PREFIX + "RINGTONE_URI", sound.toString());
		}
		catch (IOException | RuntimeException e)
		{
			Log.w(TAG, "The sound could not be set", e);
			answer = new Intent(PREFIX + "ERROR");
			// String.valueOf sends the text "null" when the exception has no message.
			answer.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}

		// The category is set so that receivers whose filters list CATEGORY_DEFAULT match the
		// answer.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/**
	 * Copies the track into the media store, in the shared folder of the sound type, and returns
	 * the copy. From Android 10 the media store writes the file; before, the app writes it.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException
	{
		// Takes the text after the last slash, for example "sounds/rain.mp3" gives "rain.mp3".
		// With no slash, lastIndexOf gives -1 and the whole uri is used.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// guessContentTypeFromName returns null for an unknown extension, and that null is then
		// stored.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For the three known types exactly one of the flags is true. For any other type all three
		// are false, while directoryOf falls back to the ringtones folder.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
			// A pending entry is hidden from other apps until IS_PENDING is set back to 0 after
			// the copy.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri uri = inserted(getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));

			try (InputStream input = open(item, folder); OutputStream output = getContentResolver().openOutputStream(uri))
			{
				copy(input, output);
			}
			catch (IOException | RuntimeException e)
			{
				// Removes the half-written entry before rethrowing, so no empty sound is left in
				// the media store.
				getContentResolver().delete(uri, null, null);
				throw e;
			}

			// Clearing the values makes the update change only IS_PENDING.
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			getContentResolver().update(uri, values, null, null);
			return uri;
		}

		File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));

		// Creates the folder when it is missing; failing to create it ends the save before any
		// copy.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot create " + directory);

		File copy = new File(directory, name);

		try (InputStream input = open(item, folder); OutputStream output = new FileOutputStream(copy))
		{
			try
			{
				copy(input, output);
			}
			catch (IOException | RuntimeException e)
			{
				// Deletes the partial file so the folder keeps no truncated sound.
				copy.delete();
				throw e;
			}
		}

		values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
		// getContentUriForPath chooses the media table for the file's path, and DATA ties the new
		// entry to the file just written.
		return inserted(getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values));
	}

	private static Uri inserted(Uri uri) throws IOException
	{
		// insert returns null when the provider does not add the row; that is turned into an
		// IOException so the caller answers ERROR.
		if (uri == null)
			throw new IOException("The media store did not take the sound");

		return uri;
	}

	private static void copy(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[16384];
		int count;

		// read returns -1 at the end of the stream, and each pass writes only the count of bytes
		// actually read.
		while ((count = input.read(buffer)) != -1)
			output.write(buffer, 0, count);
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);

		String cached = AudioService.cachedPath(item);
		// A cached file is read in place of downloading the track again.
		return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
	}

	private static String directoryOf(int type)
	{
		// Notification and alarm have their own folders; any other type, ringtone included, goes
		// to the ringtones folder.
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
