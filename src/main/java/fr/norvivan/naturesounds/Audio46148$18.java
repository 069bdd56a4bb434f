/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item using only its title and
 * description, with artist, album, year and shoutcast blanked.
 */
package fr.norvivan.naturesounds;

final class Audio46148$18 implements Runnable {
    
    final Audio46148 activity;
    final AudioItem item;
    
    Audio46148$18(Audio46148 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio46148.access$5300(activity);
        // Unlike Audio46148$17, access$5500 runs here before the fields are set.
        Audio46148.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio46148.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
