/*
 * Copies the artist, album and year from received track info into the owner's fields, using empty
 * strings when the info is null, while title and description always come from the item. It then
 * removes dialog 3, clears the busy cursor, processes the fields, refreshes the UI state and shows
 * dialog 2.
 */
package fr.norvivan.naturesounds;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio46135 owner;
	final AudioItem item;

	TrackInfoReadyListener(final Audio46135 audio46135, final AudioItem _item) {
		this.owner = audio46135;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.unsetCursorBusy();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.processTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateUIState();
		owner.showDialog(2);
	}
}
