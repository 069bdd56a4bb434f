/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description
 * filled and the other fields blank.
 */
package fr.norvivan.naturesounds;

final class Audio46116$18 implements Runnable {

    @Override
    public void
    run () {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();

        // Here the reset comes before the fields are filled, while the TrackInfo callback resets
        // after refreshTrackInfoViews.
        activity.resetTrackInfoState();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }


    Audio46116$18 (Audio46116 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    final Audio46116 activity;
    final AudioItem item;
}
