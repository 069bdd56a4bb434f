package fr.norvivan.naturesounds;

/**
 * Get Track Info
*/
final class TrackInfoDownloadListener implements Downloader.DownloadListener 
{
	TrackInfoDownloadListener(Audio46120 act, AudioItem item)
	{
		this.outer = act;
		this.item = item;
	}

	// Download complete
	@Override
	public final void onComplete(TrackMetadata metadata) 
	{
		// Metadata is passed on together with the item this listener was built for.
		outer.getTrackInfo(item, metadata);
	}
		
	// Download error
	@Override
	public final void onError(String htmlPage, int httpError)
	{
		// Only error codes -3 and -1 keep the returned page
		if (httpError == -3 || httpError == -1) {
			// Other error codes are ignored, and lastHtml keeps its previous value.
			outer.lastHtml = htmlPage;
		}
	}

	final Audio46120 outer;
	final AudioItem item;
}
