/*
 * Handles a TrackInfo result for one AudioItem: removes dialog 3, resets track state, and fills
 * the track info fields, with title and description always from the item and artist, album and
 * year from trackInfo or as empty strings when it is null. The Shoutcast field is always cleared.
 * After the views are updated, showingTrackInfo is set, the track info dialogs are dismissed, and
 * dialog 2 is shown.
 */
package fr.norvivan.naturesounds;

final class Audio46147$17 implements TrackInfoListener {
    final Audio46147 this$0;
    final AudioItem val$item;

    Audio46147$17(Audio46147 audio46147, AudioItem audioItem) {
        this.this$0 = audio46147;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio46147.resetTrackState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio46147.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio46147.dismissTrackInfoDialogs(this.this$0);
        this.this$0.showDialog(2);
    }
}
