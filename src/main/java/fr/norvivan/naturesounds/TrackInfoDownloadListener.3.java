/*
 * Passes a metadata download result for one item back to the owner: success forwards the metadata,
 * status codes -3 and -1 keep the returned HTML, others are ignored.
 */
package fr.norvivan.naturesounds;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audio46135 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio46135 outer, final AudioItem _item) {
		this.owner = outer;
		this.item = _item;
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		owner.getAmazonTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		}
	}
}
