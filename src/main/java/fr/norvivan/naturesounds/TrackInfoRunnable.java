/*
 * Shows the track-info dialog for an item without metadata: title and description come from the
 * item, every other field is blanked, and dialog 3 is swapped for dialog 2.
 */
package fr.norvivan.naturesounds;

final class TrackInfoRunnable implements Runnable {
	final Audio46150 activity;
	final AudioItem item;

	TrackInfoRunnable(Audio46150 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
        Audio46150.access$5300(activity);
        Audio46150.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio46150.access$5100(activity);
		activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

}
