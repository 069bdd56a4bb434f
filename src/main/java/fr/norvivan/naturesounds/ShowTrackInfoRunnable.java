/*
 * Fills the activity's track-info fields from an item alone: it removes dialog 3, sets title and
 * description, blanks artist, album, year and shoutcast, refreshes the views and shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio46109 activity;
	final AudioItem item;

	/** Constructor */
	ShowTrackInfoRunnable(final Audio46109 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// Prepared before the fields are set, unlike TrackInfoDialogListener, which prepares after
		// refreshing.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
