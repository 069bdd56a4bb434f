/*
 * Track-info callback for one AudioItem. It closes dialog 3 and copies the item's title and
 * description plus the info's artist, album and year into Audio46146. It then builds the
 * track-info view and opens dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46146$17 implements TrackInfoListener {
    final Audio46146 this$0;
    final AudioItem val$item;

    Audio46146$17(Audio46146 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.doOnTrackInfoLoaded();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still leads to the dialog, just with artist, album and year left blank.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared in both branches, so a value left from an earlier item never carries over.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoView();
        this.this$0.showingTrackInfo = true;
        // Unlike Audio46146$18, doOnShowingTrackInfo runs here only after the fields and view are
        // set.
        this.this$0.doOnShowingTrackInfo();
        this.this$0.showDialog(2);
    }
}
