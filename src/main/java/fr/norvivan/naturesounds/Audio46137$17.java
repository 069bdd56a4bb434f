/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the owner's track-info fields
 * from the item and the received info, and shows dialog 2. A null info leaves artist, album and
 * year empty, so the dialog still gets the item's title and description.
 */
package fr.norvivan.naturesounds;

final class Audio46137$17
		implements TrackInfoListener
{

	Audio46137$17(Audio46137 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio46137.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whatever info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio46137.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio46137.access$5500(owner);
		owner.showDialog(2);
	}

	final Audio46137 owner;
	final AudioItem item;
}
