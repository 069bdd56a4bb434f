/*
 * Passes a download result for one AudioItem back to Audio46136: completion opens the track info
 * dialog with the metadata, and an error with status -3 or -1 keeps its message in lastBadHtml,
 * others are ignored.
 */
package fr.norvivan.naturesounds;

final class Audio46136$16 implements Downloader.DownloadListener {

	final Audio46136 owner;
	final AudioItem item;

	Audio46136$16(Audio46136 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// interface DownloadListener
	@Override
	public final void onComplete(TrackMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}

	// interface DownloadListener
	@Override
	public final void onError(String message, int status) {
		if (status == -3 || status == -1) {
			owner.lastBadHtml = message;
		}
	}
}
