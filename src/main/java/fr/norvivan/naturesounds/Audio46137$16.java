/*
 * Download listener for one AudioItem of an Audio46137 activity: metadata is handed to the owner
 * together with the item, and for result codes -3 and -1 the returned text is kept on the owner.
 */
package fr.norvivan.naturesounds;

final class Audio46137$16
		implements Downloader.DownloadListener
{

	Audio46137$16(Audio46137 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata)
	{
		Audio46137.access$3300(owner, item, trackmetadata);
	}

	@Override
	public final void onDownloadResult(String html, int resultCode)
	{
		// Every other result code is ignored.
		switch(resultCode)
		{
		default:
			break;

		case -3: 
		case -1: 
			owner.lastHtml = html;
			break;
		}
	}

	final Audio46137 owner;
	final AudioItem item;
}
