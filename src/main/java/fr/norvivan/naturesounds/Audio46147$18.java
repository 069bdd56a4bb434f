/*
 * Shows track info for one AudioItem without looked-up data: removes dialog 3, resets track state
 * and dismisses the track info dialogs, then takes title and description from the item and clears
 * artist, album, year and Shoutcast. Unlike the TrackInfo listener, it dismisses the dialogs
 * before filling the fields, and it ends by showing dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46147$18 implements Runnable {
    final Audio46147 this$0;
    final AudioItem val$item;

    Audio46147$18(Audio46147 audio46147, AudioItem audioItem) {
        this.this$0 = audio46147;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio46147.resetTrackState(this.this$0);
        Audio46147.dismissTrackInfoDialogs(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio46147.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
