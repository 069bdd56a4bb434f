/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, and with the
 * artist, album, year and shoutcast fields emptied.
 */
package fr.norvivan.naturesounds;

final class Audio46144$18 implements Runnable
{
	Audio46144$18(Audio46144 audio46144, AudioItem audioitem)
	{
		activity = audio46144;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio46144.access$5300(activity);
		// Unlike Audio46144$17, access$5500 runs here before the fields are filled, not after
		// access$5100.
		Audio46144.access$5500(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio46144.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio46144 activity;
	final AudioItem val$item;
}
