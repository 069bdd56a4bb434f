/*
 * Opens the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast blank.
 */
package fr.norvivan.naturesounds;

final class Audio46146$18 implements Runnable {
    final Audio46146 this$0;
    final AudioItem val$item;

    Audio46146$18(Audio46146 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.doOnTrackInfoLoaded();
        // doOnShowingTrackInfo runs before the fields are filled and the view is built, the
        // reverse of the order in Audio46146$17.
        this.this$0.doOnShowingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
