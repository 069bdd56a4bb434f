/*
 * Reads a bundled sound's tags: load aims a MediaMetadataRetriever at the asset's byte range and
 * lets RemoteInfoTask.readTags build the result.
 */
package fr.norvivan.naturesounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled sound.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata load(AssetFileDescriptor descriptor) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return RemoteInfoTask.readTags(retriever);
		}
		finally
		{
			// Runs on success or failure, closing the descriptor too, so callers must not reuse
			// it.
			retriever.release();
			descriptor.close();
		}
	}
}
