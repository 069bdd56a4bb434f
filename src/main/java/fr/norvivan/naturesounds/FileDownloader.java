/*
 * Downloads run one at a time on the IntentService worker thread, in the order they were
 * requested. Each request goes from onHandleIntent to download(), and the result goes back through
 * broadcast() and answer(). The cancelled set is the only state shared between threads.
 * onStartCommand adds to it on the main thread while a download may be running, and the worker
 * removes entries as it uses them. Bytes go to a side file that is renamed onto the destination
 * only once the download is complete.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. It answers DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); every answer
 * carries the request's extras back. An answer whose type is in UNACCEPTABLE_MIME_TYPES (an HTML
 * page instead of audio) is refused. The CANCEL action stops the running or a waiting download of
 * FROM_URI.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "fr.norvivan.naturesounds.FileDownloader.action.CANCEL";
	/**
	 * Each answer's action is this prefix plus the result, as in
	 * "fr.norvivan.naturesounds.FileDownloader.broadcast.DOWNLOADED".
	 */
	private static final String BROADCAST_PREFIX = "fr.norvivan.naturesounds.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.extra.";

	/** Progress is told at most this often, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 250;

	/** The URIs whose downloads are cancelled, running or waiting. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives, before the intent
		// waits in the queue. So the URI is marked while an earlier download of it may still be
		// reading, and that download's loop stops at its next buffer.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		// Any intent without the CANCEL action is handled as a download request.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Every download requested before this cancel has been handled by now.
			cancelled.remove(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
			return;
		}

		String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

		// The remove uses up the mark, so one cancel drops only one queued request for that URI,
		// and no network request is made.
		if (cancelled.remove(fromUri))
		{
			broadcast(intent, "CANCELLED", null);
			return;
		}

		File destination = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));

		// OVERWRITE defaults to false, so an existing destination is reported as DOWNLOADED
		// without being fetched again.
		if (destination.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
		{
			broadcast(intent, "DOWNLOADED", null);
			return;
		}

		broadcast(intent, "DOWNLOADING", null);

		// For a destination of a.mp3 the bytes go to a.mp3.part, so a.mp3 only appears once it is
		// complete.
		File partial = new File(destination.getPath() + ".part");

		try
		{
			if (download(intent, fromUri, partial))
			{
				// A failed rename becomes an ERROR, and the catch below deletes the partial file.
				if (!partial.renameTo(destination))
					throw new IOException("Could not write " + destination);

				broadcast(intent, "DOWNLOADED", null);
			}
			else
			{
				partial.delete();
				broadcast(intent, "CANCELLED", null);
			}
		}
		catch (IOException e)
		{
			partial.delete();
			// If the exception has no message, the answer carries no ERROR_MESSAGE extra.
			broadcast(intent, "ERROR", e.getMessage());
		}
	}

	/**
	 * Returns false when the download was cancelled.
	 */
	private boolean download(Intent intent, String fromUri, File partial) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");

		if (accept != null)
			connection.setRequestProperty("Accept", accept);

		try
		{
			int code = connection.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);

			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

			if (contentType != null && unacceptable != null)
			{
				// "audio/mpeg; charset=x" becomes "audio/mpeg". The comparison ignores case, so
				// "Text/HTML" matches "text/html".
				String mimeType = contentType.split(";")[0].trim();

				for (String type : unacceptable)
					if (type.equalsIgnoreCase(mimeType))
						throw new IOException(fromUri + " is " + mimeType + ", not audio");
			}

			// The parent directories are created first, so FileOutputStream can open the file even
			// when the cache directory does not exist yet.
			File directory = partial.getParentFile();

			if (directory != null)
				directory.mkdirs();

			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long received = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS answer.
			long lastProgress = 0;

			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial))
			{
				byte[] buffer = new byte[16384];
				int count;

				while ((count = input.read(buffer)) != -1)
				{
					// The check comes before the write, so the chunk just read is thrown away. The
					// streams are closed and the connection is disconnected on the way out.
					if (cancelled.remove(fromUri))
						return false;

					output.write(buffer, 0, count);
					received += count;

					long now = System.currentTimeMillis();

					// With chunks arriving every 100 ms, progress is sent for the first chunk,
					// then for the chunk near 300 ms, then near 600 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL)
					{
						lastProgress = now;
						Intent progress = answer(intent, "PROGRESS", null);
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}

			// A cancel that arrives after the last read still turns the finished download into
			// CANCELLED.
			return !cancelled.remove(fromUri);
		}
		finally
		{
			connection.disconnect();
		}
	}

	private void broadcast(Intent request, String result, String errorMessage)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, result, errorMessage));
	}

	private static Intent answer(Intent request, String result, String errorMessage)
	{
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, such as FROM_URI and TO_PATH, are copied so receivers can tell
		// which download the answer is about.
		answer.putExtras(request);

		if (errorMessage != null)
			answer.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);

		return answer;
	}
}
