/*
 * Shows dialog 2 for one AudioItem when no metadata is available: it closes dialog 3, resets the
 * fields, fills only the title and description, and blanks the rest.
 */
package fr.norvivan.naturesounds;

final class Audio46142$18
implements Runnable {
    final Audio46142 this$0;
    final AudioItem val$item;

    Audio46142$18(Audio46142 audio46142, AudioItem audioItem) {
        this.this$0 = audio46142;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio46142.resetTrackFields(this.this$0);
        // Here prepareTrackInfo runs before the fields are filled, whereas the metadata listener
        // calls it after the display refresh.
        Audio46142.prepareTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio46142.updateTrackDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
