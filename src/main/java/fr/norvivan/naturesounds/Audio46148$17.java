/*
 * Track-info callback for one item that removes dialog 3, fills the activity's trackInfo fields
 * from the item and the result, sets showingTrackInfo and shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46148$17 implements TrackInfoListener {
    
    final Audio46148 activity;
    final AudioItem item;
    
    Audio46148$17(Audio46148 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio46148.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings instead of leaving earlier
        // values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths, and the description always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio46148.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio46148.access$5500(activity);
        activity.showDialog(2);
    }
    
}
