/*
 * A Runnable that fills the owning Audio46120's track info fields from the AudioItem alone,
 * blanking artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package fr.norvivan.naturesounds;

/**
 * Handles title-only track info (using the item's title and description)
 */
final class NoInfoRunnable implements Runnable 
{
	NoInfoRunnable(Audio46120 act, AudioItem item)
	{
		this.outer = act;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		outer.removeDialog(3);

		outer.showPreviousButton();
		outer.updateControls();

		// Track title only
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getColors();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio46120 outer;
	final AudioItem item;
}
