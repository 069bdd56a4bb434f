/*
 * Shows a track-info lookup result in the owner's dialog, taking title and description from the
 * AudioItem and artist, album and year from the result.
 */
package fr.norvivan.naturesounds;

final class Audio46141TrackInfoCallback implements InfoCallback
{
	final Audio46141 owner;
	final AudioItem item;
	
	Audio46141TrackInfoCallback(Audio46141 anOwner, AudioItem anItem)
	{
		owner = anOwner;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.trackTitle = item.title;
		// A null result leaves artist, album and year empty, and the dialog is still shown.
		if (result != null)
		{
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setTrackInfoDialogFields();
		owner.showingTrackInfo = true;
		owner.displayTrackInfoDialog();
		owner.showDialog(2);
	}
}
