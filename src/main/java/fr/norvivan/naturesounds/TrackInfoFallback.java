/*
 * Shows the track-info dialog for one audio item using only the item's own title and description,
 * with artist, album, year and Shoutcast blanked. The fields are filled before the view refresh
 * and showDialog(2), which come last.
 */
package fr.norvivan.naturesounds;

final class TrackInfoFallback implements Runnable {
    final Audio46119 owner;
    final AudioItem item;


    TrackInfoFallback(Audio46119 aPlayerActivity, AudioItem aAudioItem) {
        owner = aPlayerActivity;
        item = aAudioItem;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info
        owner.removeDialog(3);
        owner.stopBlink();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.trackInfoShowing = true;
        // dialog 2: track info
        owner.showDialog(2);
    }

}
