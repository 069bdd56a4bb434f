/*
 * Receives track details for val$item and fills the Audio46131 track-info fields, then removes
 * dialog 3 and shows dialog 2. Artist, album and year come from trackInfo and become empty strings
 * when it is null. Title and description always come from the item, and the shoutcast text is
 * always cleared.
 */
package fr.norvivan.naturesounds;

final class Audio46131$17 implements InfoCallback {
    final /* synthetic */ Audio46131 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio46131$17(Audio46131 this$0, AudioItem AudioItem) {
        this.this$0 = this$0;
        this.val$item = AudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio46131.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        this.this$0.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        this.this$0.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio46131.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio46131.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
