/*
 * Fills Audio46136's track info fields when info for one AudioItem arrives, after removing dialog
 * 3 and stopping the blinking. Title and description come from the item; artist, album and year
 * come from the metadata, or empty strings when it is null. Fields are set before refreshTrackInfo
 * and showDialog(2).
 */
package fr.norvivan.naturesounds;

final class Audio46136$17 implements TrackInfoListener {

	final Audio46136 owner;
	final AudioItem item;

	Audio46136$17(Audio46136 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// interface TrackInfoListener
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateRefreshItem();
		owner.showDialog(2);
	}
}
