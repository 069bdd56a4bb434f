/*
 * When metadata for one AudioItem arrives, it closes dialog 3, refills the Audio46142 track fields
 * from the item and the metadata, refreshes the display and opens dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46142$17
implements TrackMetadataListener {
    final Audio46142 this$0;
    final AudioItem val$item;

    Audio46142$17(Audio46142 audio46142, AudioItem audioItem) {
        this.this$0 = audio46142;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio46142.resetTrackFields(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null before the
        // display refresh.
        if (metadata != null) {
            this.this$0.trackArtist = metadata.artist;
            this.this$0.trackAlbum = metadata.album;
            this.this$0.trackYear = metadata.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio46142.updateTrackDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio46142.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
