/*
 * Receives fetched track info for one item and opens the track info dialog: it dismisses dialog 3,
 * clears a window flag, and fills the activity's track fields before showDialog(2) so the dialog
 * shows them.
 */
package fr.norvivan.naturesounds;

final class Audio46149$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio46149 activity;
    
    Audio46149$17(final Audio46149 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.getWindow().setFlags(0, 128);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio46149 activity = this.activity;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.adjustTrackInfoTextViewMaxHeight();
        this.activity.showingTrackInfo = true;
        this.activity.treatHome();
        this.activity.showDialog(2);
    }
}
