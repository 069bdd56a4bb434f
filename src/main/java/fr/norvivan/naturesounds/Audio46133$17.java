/*
 * Fills an Audio46133's track-info fields for one item from a TrackInfo result, removing dialog 3
 * and then showing dialog 2; title and description always come from the item itself.
 */
package fr.norvivan.naturesounds;

final class Audio46133$17 implements TrackInfoListener {
    final Audio46133 this$0;

    final AudioItem val$item;

    Audio46133$17(Audio46133 audio,
                   AudioItem item)
    {
        this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio46133.clearTrackInfoState(this$0);
        this$0.trackTitle = val$item.title;
        // A null result is shown with empty artist, album and year rather than failing.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.shoutcastInfo = "";
        this$0.trackDescription = val$item.description;
        Audio46133.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio46133.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
