package fr.norvivan.naturesounds;

/**
 * Shows the track info dialog once the track info has been retrieved
 */
final class Audio46134$17 implements TrackInfoListener
{
    final Audio46134 activity;
    final AudioItem item;

    Audio46134$17(final Audio46134 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track)
    {
        // Dialog 3 is removed first, and the fields are filled before showDialog(2), so the dialog
        // opens with this track's values.
        activity.removeDialog(3);
        activity.resetForTagStrings();
        
        /* Fill in the fields shown by the track info dialog; without track info they stay empty */
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.startTagAuthorsManager();
        activity.showDialog(2);
    }
}
