/*
 * Implements MetadataTask's load for a URL: it opens the remote file with MediaMetadataRetriever
 * and reads its title, artist, album and year tags into a TrackMetadata. readTags is static, so
 * any retriever that already has a data source can use it.
 */
package fr.norvivan.naturesounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server.
 */
public class RemoteInfoTask extends MetadataTask<String>
{
	public RemoteInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata load(String url) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Passing a headers map selects the overload of setDataSource that reads remote
			// sources; the map is empty, so no extra headers are sent.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		}
		finally
		{
			// Releases the retriever even when setDataSource or reading the tags throws.
			retriever.release();
		}
	}

	/**
	 * The title, artist, album and year tags; missing ones are empty.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever)
	{
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// extractMetadata returns null for an absent tag, which is turned into an empty string
		// here.
		return value != null ? value : "";
	}
}
