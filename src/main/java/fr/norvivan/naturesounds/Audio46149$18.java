/*
 * Opens the track info dialog for an item without fetched data: it dismisses dialog 3, clears a
 * window flag, and shows only the item's title and description, with every other field blank.
 */
package fr.norvivan.naturesounds;

final class Audio46149$18 implements Runnable
{
    final AudioItem item;
    final Audio46149 activity;
    
    Audio46149$18(final Audio46149 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.getWindow().setFlags(0, 128);
        this.activity.treatHome();
        final Audio46149 activity = this.activity;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.adjustTrackInfoTextViewMaxHeight();
        this.activity.showingTrackInfo = true;
        // Shown last, after all the fields are set.
        this.activity.showDialog(2);
    }
}
