/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left empty, after removing dialog 3 and clearing the busy cursor, then processes them and shows
 * dialog 2.
 */
package fr.norvivan.naturesounds;

final class TrackInfoEmptyRunnable implements Runnable {

	final Audio46135 owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(final Audio46135 audio46135, final AudioItem _item) {
		this.owner = audio46135;
		this.item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unsetCursorBusy();
		owner.updateUIState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.processTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
