/*
 * Handles a track-info reply for one AudioItem: it removes dialog 3, fills the track-info fields
 * of Audio46144 from the reply, then shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46144$17 implements TrackInfoListener
{
	Audio46144$17(Audio46144 audio46144, AudioItem audioitem)
	{
		activity = audio46144;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio46144.access$5300(activity);
		activity.trackInfoTitle = val$item.title;
		// A null reply still reaches showDialog(2), with artist, album and year set to empty
		// strings instead.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both branches, and all fields are assigned before
		// showDialog(2).
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio46144.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio46144.access$5500(activity);
		activity.showDialog(2);
	}

	final Audio46144 activity;
	final AudioItem val$item;
}
