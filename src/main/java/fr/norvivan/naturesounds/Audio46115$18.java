/*
 * Shows dialog 2 with track info taken only from the item: its title and description, with every
 * other field empty. Unlike the TrackInfo listener, it calls access$5500 before setting the fields
 * rather than after.
 */
package fr.norvivan.naturesounds;

final class Audio46115$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio46115.access$5300(this$0);
        Audio46115.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio46115.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio46115 this$0;
    final AudioItem val$item;

    Audio46115$18(Audio46115 audio46115, AudioItem audioitem)
    {
        this$0 = audio46115;
        val$item = audioitem;
    }
}
