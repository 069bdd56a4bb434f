/*
 * Forwards metadata downloads for one item to the activity. Success hands the item and metadata to
 * showTrackInfo; a failure only records its message, and only for some statuses.
 */
package fr.norvivan.naturesounds;

import fr.norvivan.naturesounds.TrackMetadataFetcher.DownloadListener;

final class TrackInfoDownloadListener implements DownloadListener {
	final Audio46109 activity;
	final AudioItem item;

	/** Constructor */
	TrackInfoDownloadListener(final Audio46109 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** @see fr.norvivan.naturesounds.TrackMetadataFetcher.DownloadListener#onMetadata(fr.norvivan.naturesounds.TrackMetadata) */
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/** @see fr.norvivan.naturesounds.TrackMetadataFetcher.DownloadListener#onFailure(java.lang.String, int) */
	@Override
	public final void onFailure(final String message, final int status) {
		// Only statuses -3 and -1 store the message in lastBadHtml; any other status is ignored,
		// and nothing is shown to the user here.
		switch (status) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
