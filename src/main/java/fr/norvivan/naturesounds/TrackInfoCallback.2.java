/*
 * Fills the activity's track-info fields from a metadata result for one audio item, then swaps
 * dialog 3 for dialog 2 and sets showingTrackInfo.
 */
package fr.norvivan.naturesounds;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio46150 activity;
	final AudioItem item;

	TrackInfoCallback(Audio46150 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		activity.removeDialog(3);
        Audio46150.access$5300(activity);
		activity.trackInfoTitle = item.title;

        if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio46150.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio46150.access$5500(activity);
        activity.showDialog(2);
	}

}
