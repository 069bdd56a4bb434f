/*
 * Fills the owner's track-info dialog from the AudioItem alone, clearing artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46141ShowTrackInfoRunnable implements Runnable
{
	final Audio46141 owner;
	final AudioItem item;
	
	Audio46141ShowTrackInfoRunnable(Audio46141 anOwner, AudioItem anItem)
	{
		owner = anOwner;
		item = anItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.displayTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setTrackInfoDialogFields();
		// Set before showDialog so the owner already counts the info as showing when the dialog
		// opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
