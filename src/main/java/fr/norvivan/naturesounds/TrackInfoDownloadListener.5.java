/*
 * Passes a download's metadata to the activity together with its audio item, and keeps the
 * response body only for codes -1 and -3.
 */
package fr.norvivan.naturesounds;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio46150 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio46150 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio46150.access$3300(activity, item, metadata);
	}

	@Override
	public final void onResponse(String html, int code) {
		// Any other code leaves lastHtml unchanged.
		switch(code) {
		case -1: 
		case -3: 
			activity.lastHtml = html;
			return;
		}
	}

}
