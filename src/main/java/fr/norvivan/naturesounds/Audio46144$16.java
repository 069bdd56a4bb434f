/*
 * Forwards the outcome of a metadata download for one captured AudioItem back to the captured
 * Audio46144 instance.
 */
package fr.norvivan.naturesounds;

final class Audio46144$16 implements TrackMetadataDownloader.DownloadListener
{
	Audio46144$16(Audio46144 audio46144, AudioItem audioitem)
	{
		activity = audio46144;
		val$item = audioitem;
	}

	@Override
	public final void onDownloaded (TrackMetadata trackmetadata)
	{
		Audio46144.access$3300(activity, val$item, trackmetadata);
	}

	@Override
	public final void onError (String s, int i)
	{
		// Seuls les codes -3 et -1 conservent la réponse reçue.
		if (i == -3 || i == -1)
		{
			// Any other error code leaves lastBadHtml as it was, so it keeps the last reply
			// stored.
			activity.lastBadHtml = s;
		}
	}

	final Audio46144 activity;
	final AudioItem val$item;
}
