/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one AudioItem, then opens
 * dialog 2 after removing dialog 3 and the progress indicator.
 */
package fr.norvivan.naturesounds;

final class Audio46116$17 implements InfoCallback {

    @Override
    public void
    onInfo (TrackInfo info) {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();

        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.resetTrackInfoState();
        activity.showDialog(2);
    }


    Audio46116$17 (Audio46116 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    final Audio46116 activity;
    final AudioItem item;
}
