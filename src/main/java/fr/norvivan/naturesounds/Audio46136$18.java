/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast; unlike the TrackInfoListener path, updateRefreshItem runs before
 * showingTrackInfo is set.
 */
package fr.norvivan.naturesounds;

final class Audio46136$18 implements Runnable {

	final Audio46136 owner;
	final AudioItem item;

	Audio46136$18(Audio46136 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.updateRefreshItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
