/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * shoutcastInfo set empty, replacing dialog 3 with dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46133$18 implements Runnable {
    final Audio46133 this$0;

    final AudioItem val$item;

    Audio46133$18(Audio46133 audio,
                   AudioItem item)
    {
        this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio46133.clearTrackInfoState(this$0);
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas Audio46133$17
        // calls it afterwards.
        Audio46133.prepareTrackInfoDialog(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.shoutcastInfo = "";
        this$0.trackDescription = val$item.description;
        Audio46133.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
