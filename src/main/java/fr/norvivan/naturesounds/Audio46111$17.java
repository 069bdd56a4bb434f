/*
 * Fills the Audio46111 track-info fields from a TrackInfo result for one AudioItem, then marks
 * track info as showing and replaces dialog 3 with dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46111$17 implements TrackInfoListener {
 private final Audio46111 this$0;
 private final AudioItem val$item;

 Audio46111$17(Audio46111 audio46111, AudioItem audioItem)
 {
     this$0 = audio46111;
     val$item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo info) {
   this$0.removeDialog(3);
   Audio46111.access$5300(this$0);
   this$0.trackInfoTitle = val$item.title;
   // A null result still opens the dialog, with artist, album and year as empty strings while
   // title and description come from the item.
   if (info != null) {
     this$0.trackInfoArtist = info.artist;
     this$0.trackInfoAlbum = info.album;
     this$0.trackInfoYear = info.year;
   } else {
     this$0.trackInfoArtist = "";
     this$0.trackInfoAlbum = "";
     this$0.trackInfoYear = "";
   }
   this$0.trackInfoShoutcast = "";
   this$0.trackInfoDescription = val$item.description;

   Audio46111.access$5100(this$0);
   this$0.showingTrackInfo = true;
   Audio46111.access$5500(this$0);
   this$0.showDialog(2);
 }
}
