/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left empty, then removes dialog 3 and shows dialog 2; it is the no-info counterpart of
 * Audio46137$17.
 */
package fr.norvivan.naturesounds;

final class Audio46137$18
		implements Runnable
{

	Audio46137$18(Audio46137 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	public final void run()
	{
		owner.removeDialog(3);
		Audio46137.access$5300(owner);
		Audio46137.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio46137.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio46137 owner;
	final AudioItem item;
}
