/*
 * Shows track info for one AudioItem without looked-up data: title and description come from the
 * item, the other fields are set empty, and dialog 3 is removed before dialog 2 is shown.
 */
package fr.norvivan.naturesounds;

final class Audio46111$18
 implements Runnable
{
 private final Audio46111 this$0;
 private final AudioItem val$item;

 Audio46111$18(Audio46111 audio46111, AudioItem audioItem)
 {
     this$0 = audio46111;
     val$item = audioItem;
 }

 @Override
 public final void run() {
   this$0.removeDialog(3);
   Audio46111.access$5300(this$0);
   Audio46111.access$5500(this$0);
   this$0.trackInfoTitle = val$item.title;
   this$0.trackInfoArtist = "";
   this$0.trackInfoAlbum = "";
   this$0.trackInfoYear = "";
   this$0.trackInfoShoutcast = "";
   this$0.trackInfoDescription = val$item.description;

   Audio46111.access$5100(this$0);
   this$0.showingTrackInfo = true;
   this$0.showDialog(2);
 }
}
