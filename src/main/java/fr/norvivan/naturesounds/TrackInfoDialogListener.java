/*
 * Fills the activity's track-info fields when track info arrives and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * info when present.
 */
package fr.norvivan.naturesounds;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio46109 activity;
	final AudioItem item;

	/** Constructor */
	TrackInfoDialogListener(final Audio46109 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** @see fr.norvivan.naturesounds.TrackInfoListener#onTrackInfo(fr.norvivan.naturesounds.TrackInfo) */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null; shoutcast
		// is blanked in both cases.
		if (null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
