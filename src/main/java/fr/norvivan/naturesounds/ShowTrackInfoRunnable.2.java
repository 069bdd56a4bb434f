/*
 * Shows the activity's track info dialog for one item using only the item's own title and
 * description, after removing or dismissing any loading and error dialogs.
 */
package fr.norvivan.naturesounds;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio46139 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio46139 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.dismissTrackInfoLoadingDialogIfNeeded();
        activity.dismissTrackInfoErrorDialogIfNeeded();
        
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast text are reset to empty so values from an earlier
        // track never show for this item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resolveStreamNetworkInfoAndUpdateShoutcastDisplayIfNeeded();
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
