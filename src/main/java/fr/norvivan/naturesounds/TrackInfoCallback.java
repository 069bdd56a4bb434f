/*
 * Takes a TrackInfo result into the owning Audio46120's track info fields, keeping the item's
 * title and description and using blank artist, album and year when the result is null; then it
 * shows dialog 2 in place of dialog 3.
 */
package fr.norvivan.naturesounds;

/**
 * Callback for track info callers
 */

final class TrackInfoCallback implements TrackInfoListener 
{
	TrackInfoCallback(Audio46120 act, AudioItem item)
	{
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		outer.removeDialog(3);

		outer.showPreviousButton();

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.getColors();
		outer.showingTrackInfo = true;
		outer.updateControls();
		outer.showDialog(2);
	}

	final Audio46120 outer;
	final AudioItem item;
}
