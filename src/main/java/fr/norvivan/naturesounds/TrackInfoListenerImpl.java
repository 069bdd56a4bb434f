/*
 * Receives track info for one item and shows it in the activity's track info dialog, taking
 * artist, album and year from the result and the title and description from the item.
 */
package fr.norvivan.naturesounds;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio46139 activity;
    final AudioItem item;
    
    TrackInfoListenerImpl(Audio46139 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.dismissTrackInfoLoadingDialogIfNeeded();
        
        activity.trackInfoTitle = item.title;
        
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resolveStreamNetworkInfoAndUpdateShoutcastDisplayIfNeeded();
        
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoErrorDialogIfNeeded();
        activity.showDialog(2);
    }
}
