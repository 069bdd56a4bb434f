/*
 * Fills the owning Audio46115's track-info fields for one AudioItem from a TrackInfo result, then
 * shows dialog 2 after removing dialog 3. The title and description always come from the item.
 * Artist, album and year come from the result, or are empty when it is null. The Shoutcast field
 * is always cleared.
 */
package fr.norvivan.naturesounds;

final class Audio46115$17 implements TrackInfoListener {

    Audio46115$17(Audio46115 audio46115, AudioItem audioitem)
    {
        this$0 = audio46115;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio46115.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio46115.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio46115.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio46115 this$0;
    final AudioItem val$item;
}
