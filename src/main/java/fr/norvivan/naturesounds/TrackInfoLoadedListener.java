/*
 * Receives track info for one audio item and shows it in the player activity's track-info dialog.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or are blank when it is null, and the Shoutcast field is always blanked.
 */
package fr.norvivan.naturesounds;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio46119 owner;
    final AudioItem item;


    TrackInfoLoadedListener(Audio46119 aPlayerActivity, AudioItem aAudioItem) {
        owner = aPlayerActivity;
        item = aAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // dialog 3: loading track info
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.trackInfoShowing = true;
        owner.startRefreshAnimation();
        // dialog 2: track info
        owner.showDialog(2);
    }

}
