package fr.norvivan.naturesounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html beside the stream) and reads it.
 */
public class Downloader extends MetadataTask<String>
{
	public Downloader(Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata load(String streamUrl) throws IOException
	{
		URL url = new URL(new URL(streamUrl), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Status pages are only served to browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");

		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);

			ByteArrayOutputStream page = new ByteArrayOutputStream();

			try (InputStream input = connection.getInputStream())
			{
				byte[] buffer = new byte[4096];
				int count;

				while ((count = input.read(buffer)) != -1 && !isCancelled())
					page.write(buffer, 0, count);
			}

			return TrackMetadata.parse(page.toString("UTF-8"));
		}
		finally
		{
			connection.disconnect();
		}
	}
}
