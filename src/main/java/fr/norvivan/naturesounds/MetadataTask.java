package fr.norvivan.naturesounds;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Fetches a track's metadata off the UI thread and hands it to the listener on the UI thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
	public interface Listener
	{
		void onMetadataLoaded(TrackMetadata metadata);

		/**
		 * Nothing could be found; unless overridden, told as no metadata.
		 */
		default void onMetadataFailed()
		{
			onMetadataLoaded(null);
		}
	}

	private final Listener listener;

	protected MetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Returns null or throws when nothing could be found.
	 */
	protected abstract TrackMetadata load(P source) throws Exception;

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(P... sources)
	{
		try
		{
			return load(sources[0]);
		}
		catch (Exception e)
		{
			Log.w(getClass().getSimpleName(), "No metadata", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		if (metadata != null)
			listener.onMetadataLoaded(metadata);
		else
			listener.onMetadataFailed();
	}
}
