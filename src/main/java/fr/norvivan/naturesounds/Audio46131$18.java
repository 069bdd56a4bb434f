/*
 * Fills the Audio46131 track-info fields from val$item alone, with artist, album, year and
 * shoutcast text left empty, then shows dialog 2 after removing dialog 3. Unlike Audio46131$17, it
 * calls access$5500 before the fields are set rather than after.
 */
package fr.norvivan.naturesounds;

final class Audio46131$18 implements Runnable {
    final /* synthetic */ Audio46131 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio46131$18(Audio46131 this$0, AudioItem AudioItem) {
        this.this$0 = this$0;
        this.val$item = AudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio46131.access$5300(this.this$0);
        Audio46131.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio46131.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
